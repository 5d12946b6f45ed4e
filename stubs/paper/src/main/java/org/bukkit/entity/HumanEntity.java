// Stand-in for Paper's Bukkit API, not the real one.
package org.bukkit.entity;

import org.bukkit.inventory.InventoryView;

public interface HumanEntity {
    InventoryView getOpenInventory();
}
