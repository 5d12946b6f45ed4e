// Stand-in for Paper's server, not the real one: it loads plug-in jars, fires events, runs ticks and reads console lines.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * The stand-in server. Console lines: {@code join <player> <hostname[:port]>}, {@code quit <player>},
 * {@code as <player> <command line>}, {@code click <player> <raw slot>}, {@code message <player> <payload>}
 * (on welmemex:referral), {@code tick <n>}, {@code stop}; any other line is a console command.
 */
public class Server {

    final Map<String, Player> online = new LinkedHashMap<>();
    final BukkitScheduler scheduler = new BukkitScheduler();
    final ConsoleCommandSender console = message -> System.out.println(message);
    private final File folder;
    private final PluginManager pluginManager = new PluginManager();
    private final Messenger messenger = new Messenger();
    private final Set<String> played = new HashSet<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();

    /** A server whose plug-ins keep their data under {@code folder/plugins}. */
    public Server(File folder) {
        this.folder = folder;
        // Each new Server replaces the one that Bukkit reads, so only the latest is reachable;
        // Paper's Bukkit.setServer throws once a server is set.
        Bukkit.server = this;
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."));
        for (String jar : args) server.load(new File(jar));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && server.console(line)) {
            // each line is handled by console()
        }
        if (line == null) server.console("stop");
    }

    public PluginManager getPluginManager() { return pluginManager; }

    public Messenger getMessenger() { return messenger; }

    public OfflinePlayer getOfflinePlayer(String name) {
        // Builds a new Player even for someone online, whereas Paper gives back that online
        // player's own object.
        return new Player(name, played.contains(name.toLowerCase()));
    }

    public PluginCommand getPluginCommand(String name) { return commands.get(name); }

    /** Loads a plug-in jar (or class folder) as a server does: its plugin.yml, folder, commands; then enables it, or disables it where that fails. */
    @SuppressWarnings("unchecked")
    public void load(File jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        Map<String, Object> declared = (Map<String, Object>) description.getOrDefault("commands", Map.of());
        for (String command : declared.keySet()) commands.put(command, new PluginCommand());
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main"))
                .getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(folder, "plugins/" + name));
        try {
            plugin.onEnable();
            plugins.add(plugin);
        } catch (RuntimeException e) {
            System.out.println("[Server] could not enable " + name + ", so it is disabled: " + e);
            plugin.onDisable();
        }
    }

    /** Handles one console line; returns false once the server has stopped. */
    public boolean console(String line) {
        String[] w = line.trim().split(" +", 3);
        try {
            switch (w[0]) {
                case "" -> { }
                case "join" -> join(w[1], w.length > 2 ? w[2] : "localhost");
                case "quit" -> {
                    pluginManager.callEvent(new PlayerQuitEvent(player(w[1])));
                    online.remove(w[1].toLowerCase());
                    System.out.println("[Server] " + w[1] + " left");
                }
                case "as" -> dispatch(player(w[1]), w[2]);
                case "click" -> {
                    InventoryClickEvent event = new InventoryClickEvent(player(w[1]), Integer.parseInt(w[2]));
                    pluginManager.callEvent(event);
                    System.out.println("[Server] click in \"" + event.getView().getTitle() + "\" "
                            + (event.isCancelled() ? "cancelled" : "allowed"));
                }
                case "message" -> messenger.dispatchIncomingMessage(player(w[1]), "welmemex:referral",
                        w[2].getBytes(StandardCharsets.UTF_8));
                case "tick" -> {
                    for (int i = Integer.parseInt(w[1]); i > 0; i--) scheduler.tick();
                }
                case "stop" -> {
                    // Plug-ins are disabled but their scheduler tasks stay, unlike Paper, which
                    // cancels a disabled plug-in's tasks.
                    for (JavaPlugin plugin : plugins) plugin.onDisable();
                    return false;
                }
                default -> dispatch(console, line.trim());
            }
        } catch (RuntimeException e) {
            System.out.println("[Server] could not run '" + line + "': " + e);
        }
        return true;
    }

    boolean dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            System.out.println("[Server] command not handled by a plug-in: " + commandLine);
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private void join(String name, String hostname) {
        if (online.containsKey(name.toLowerCase())) throw new IllegalArgumentException(name + " is online already");
        // Played-before names live only in this object, so a new Server forgets them, unlike
        // Paper, which keeps them in the world's player data across restarts.
        Player player = new Player(name, !played.add(name.toLowerCase()));
        pluginManager.callEvent(new PlayerLoginEvent(player, hostname));
        online.put(name.toLowerCase(), player);
        System.out.println("[Server] " + name + " joined through " + hostname);
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    private Player player(String name) {
        Player player = online.get(name.toLowerCase());
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }
}
