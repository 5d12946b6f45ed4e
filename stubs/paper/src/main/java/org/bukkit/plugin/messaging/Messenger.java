// Stand-in for Paper's Bukkit API, not the real one.
package org.bukkit.plugin.messaging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class Messenger {

    private final Map<String, List<PluginMessageListener>> incoming = new HashMap<>();

    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.computeIfAbsent(channel, c -> new ArrayList<>()).add(listener);
    }

    /** The stand-in server sends no plugin messages out, so there is nothing to keep. */
    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
    }

    /** Hands a message that arrived through {@code source}'s connection to the channel's listeners. */
    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        for (PluginMessageListener l : incoming.getOrDefault(channel, List.of())) {
            l.onPluginMessageReceived(channel, source, message);
        }
    }
}
