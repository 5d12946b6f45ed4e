// Stand-in for the Velocity API, not the real one.
package com.velocitypowered.api.proxy;

import java.net.InetSocketAddress;
import java.util.Optional;

import com.velocitypowered.api.command.CommandSource;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/** A player on the stand-in proxy; no permission plug-in grants them anything. */
public final class Player implements CommandSource {

    private final String username;
    private final InetSocketAddress virtualHost;

    public Player(String username, InetSocketAddress virtualHost) {
        this.username = username;
        this.virtualHost = virtualHost;
    }

    /** The host and port the player connected to. */
    public Optional<InetSocketAddress> getVirtualHost() { return Optional.ofNullable(virtualHost); }

    public String getUsername() { return username; }

    @Override
    public boolean hasPermission(String permission) { return false; }

    @Override
    public void sendMessage(Component message) {
        System.out.println("[to " + username + "] " + PlainTextComponentSerializer.plainText().serialize(message));
    }
}
