// Stand-in for the Velocity proxy, not the real one: it loads plug-in jars, fires events, runs tasks and reads console lines.
package com.velocitypowered.api.proxy;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import com.google.inject.Guice;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.scheduler.Scheduler;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The stand-in proxy, with the registered servers {@code lobby} and {@code survival}.
 * Console lines: {@code login <player> <virtual host[:port]>}, {@code as <player> <command line>}, {@code shutdown};
 * any other line is a proxy command, run by the console, which holds every permission.
 */
public class ProxyServer {

    private final Path folder;
    private final Scheduler scheduler = new Scheduler();
    private final CommandManager commandManager = new CommandManager();
    /**
     * Only these two servers exist in this stub, whereas Velocity registers the servers listed in
     * its configuration.
     */
    private final List<RegisteredServer> servers =
            List.of(new RegisteredServer("lobby"), new RegisteredServer("survival"));
    private final List<Object> plugins = new ArrayList<>();
    private final CommandSource console = new CommandSource() {
        @Override
        public void sendMessage(Component message) {
            System.out.println(PlainTextComponentSerializer.plainText().serialize(message));
        }

        @Override
        public boolean hasPermission(String permission) { return true; }
    };

    /** A proxy whose plug-ins keep their data under {@code folder/plugins}. */
    public ProxyServer(Path folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws Exception {
        ProxyServer proxy = new ProxyServer(Path.of("."));
        proxy.start(Stream.of(args).map(Path::of).toArray(Path[]::new));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && proxy.console(line)) {
            // each line is handled by console()
        }
        if (line == null) proxy.console("shutdown");
    }

    public Scheduler getScheduler() { return scheduler; }

    public Collection<RegisteredServer> getAllServers() { return servers; }

    public CommandManager getCommandManager() { return commandManager; }

    /** Constructs the @Plugin class of each jar (or class folder) with Guice, then fires ProxyInitializeEvent. */
    public void start(Path... jars) throws Exception {
        for (Path jar : jars) {
            URLClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, getClass().getClassLoader());
            Path root = Files.isDirectory(jar) ? jar : FileSystems.newFileSystem(jar).getPath("/");
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    String name = root.relativize(file).toString();
                    if (!name.endsWith(".class")) continue;
                    Class<?> type = loader.loadClass(name.substring(0, name.length() - 6).replace('/', '.'));
                    Plugin description = type.getAnnotation(Plugin.class);
                    if (description != null) plugins.add(construct(type, description));
                }
            }
        }
        fire(new ProxyInitializeEvent());
    }

    /** Handles one console line; returns false once the proxy has shut down. */
    public boolean console(String line) {
        String[] w = line.trim().split(" +", 3);
        try {
            switch (w[0]) {
                case "" -> { }
                case "login" -> {
                    int colon = w[2].lastIndexOf(':');
                    InetSocketAddress host = colon < 0 ? InetSocketAddress.createUnresolved(w[2], 25577)
                            : InetSocketAddress.createUnresolved(w[2].substring(0, colon),
                                    Integer.parseInt(w[2].substring(colon + 1)));
                    System.out.println("[proxy] " + w[1] + " logged in through " + w[2]);
                    fire(new LoginEvent(new Player(w[1], host)));
                }
                case "as" -> commandManager.execute(new Player(w[1], null), w[2]);
                case "shutdown" -> {
                    fire(new ProxyShutdownEvent());
                    scheduler.shutdown();
                    return false;
                }
                default -> commandManager.execute(console, line.trim());
            }
        } catch (RuntimeException e) {
            System.out.println("[proxy] could not run '" + line + "': " + e);
        }
        return true;
    }

    private Object construct(Class<?> type, Plugin description) {
        Path dataDirectory = folder.resolve("plugins").resolve(description.id());
        return Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(this);
            binder.bind(Logger.class).toInstance(LoggerFactory.getLogger(description.name()));
            binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(dataDirectory);
        }).getInstance(type);
    }

    /** Calls each plug-in's @Subscribe methods that take {@code event}. */
    private void fire(Object event) {
        for (Object plugin : plugins) {
            for (Method m : plugin.getClass().getMethods()) {
                if (!m.isAnnotationPresent(Subscribe.class) || !m.getParameterTypes()[0].isInstance(event)) continue;
                try {
                    // Handlers run at once on the caller's thread in this stub, whereas Velocity's
                    // event manager fires events asynchronously.
                    m.invoke(plugin, event);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e instanceof InvocationTargetException t ? t.getCause() : e);
                }
            }
        }
    }
}
