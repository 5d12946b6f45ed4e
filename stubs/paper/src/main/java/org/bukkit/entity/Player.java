// Stand-in for Paper's Bukkit API, not the real one.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/** An online player of the stand-in server; what it is sent or shown is printed. */
public class Player implements HumanEntity, OfflinePlayer, CommandSender {

    private final String name;
    private final boolean playedBefore;
    private InventoryView view = new InventoryView(new Inventory(41, "Crafting"));

    public Player(String name, boolean playedBefore) {
        this.name = name;
        this.playedBefore = playedBefore;
    }

    /** The offline-mode UUID, derived from the name. */
    @Override
    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public String getName() { return name; }

    public boolean hasPlayedBefore() { return playedBefore; }

    @Override
    public void sendMessage(String message) {
        System.out.println("[to " + name + "] " + message);
    }

    public InventoryView openInventory(Inventory inventory) {
        view = new InventoryView(inventory);
        System.out.println("[" + name + " opened] " + view);
        return view;
    }

    @Override
    public InventoryView getOpenInventory() { return view; }
}
