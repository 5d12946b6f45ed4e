// Stand-in for Paper's Bukkit API, not the real one.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.scheduler.BukkitScheduler;

/** Static access to the running stand-in {@link Server}. */
public final class Bukkit {

    static Server server;

    private Bukkit() {}

    /**
     * The owner is ignored here, unlike Paper, where the inventory keeps it and returns it as its
     * holder.
     */
    public static Inventory createInventory(InventoryHolder owner, int size, String title) {
        return new Inventory(size, title);
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.online.values();
    }

    public static Player getPlayerExact(String name) {
        return server.online.get(name.toLowerCase());
    }

    public static Player getPlayer(UUID uuid) {
        for (Player p : server.online.values()) {
            if (p.getUniqueId().equals(uuid)) return p;
        }
        return null;
    }

    public static BukkitScheduler getScheduler() {
        return server.scheduler;
    }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return server.dispatch(sender, commandLine);
    }

    public static ConsoleCommandSender getConsoleSender() {
        return server.console;
    }
}
