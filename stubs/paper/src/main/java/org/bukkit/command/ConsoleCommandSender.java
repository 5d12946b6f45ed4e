// Stand-in for Paper's Bukkit API, not the real one.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
