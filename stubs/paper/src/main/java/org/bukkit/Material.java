// Stand-in for Paper's Bukkit API, not the real one.
package org.bukkit;

public enum Material {
    GRAY_STAINED_GLASS_PANE, OAK_SIGN, WRITABLE_BOOK, EMERALD
}
