// Stand-in for Paper's Bukkit API, not the real one.
package org.bukkit.inventory;

import org.bukkit.inventory.meta.ItemMeta;

public class InventoryView {

    private final Inventory top;

    public InventoryView(Inventory top) {
        this.top = top;
    }

    public String getTitle() { return top.title; }

    /** The title and each named item with its lore, as the stand-in server prints an opened menu. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("\"" + getTitle() + "\"");
        for (int i = 0; i < top.getSize(); i++) {
            ItemStack item = top.getItem(i);
            if (item == null || item.getItemMeta().getDisplayName().isBlank()) continue;
            ItemMeta meta = item.getItemMeta();
            sb.append("\n  slot ").append(i).append(": ").append(meta.getDisplayName());
            for (String line : meta.getLore()) sb.append("\n    ").append(line);
        }
        return sb.toString();
    }
}
