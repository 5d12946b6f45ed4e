// Stand-in for Paper's Bukkit API, not the real one.
package org.bukkit.plugin;

public interface Plugin {
}
