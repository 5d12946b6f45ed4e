// Stand-in for Paper's Bukkit API, not the real one.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerLoginEvent {

    private final Player player;
    private final String hostname;

    public PlayerLoginEvent(Player player, String hostname) {
        this.player = player;
        this.hostname = hostname;
    }

    public Player getPlayer() { return player; }

    /** The address the player connected to, as {@code host[:port]}. */
    public String getHostname() { return hostname; }
}
