// Stand-in for Paper's Bukkit API, not the real one.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {

    private Server server;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;

    /** Hands the plug-in its server, name and folder, as the stand-in server's loader does. */
    public final void init(Server server, String name, File dataFolder) {
        this.server = server;
        this.dataFolder = dataFolder;
        this.logger = new Logger(name, null) {
            @Override
            public void log(LogRecord record) {
                System.out.println("[" + name + "] " + record.getLevel() + ": " + record.getMessage());
            }
        };
    }

    public void onEnable() {}

    public void onDisable() {}

    /** Copies the config.yml of the plug-in's jar into its folder, unless one is there. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        dataFolder.mkdirs();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Holds only the values of the data-folder file and never reloads; Paper's getConfig also uses
     * the jar's config.yml as defaults for missing keys.
     */
    public FileConfiguration getConfig() {
        if (config == null) config = new FileConfiguration(new File(dataFolder, "config.yml"));
        return config;
    }

    public File getDataFolder() { return dataFolder; }

    public PluginCommand getCommand(String name) { return server.getPluginCommand(name); }

    public Server getServer() { return server; }

    public Logger getLogger() { return logger; }
}
