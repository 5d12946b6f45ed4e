// Stand-in for the Velocity API, not the real one.
package com.velocitypowered.api.proxy;

import java.net.InetSocketAddress;
import java.util.Optional;

public final class Player {

    private final String username;
    private final InetSocketAddress virtualHost;

    public Player(String username, InetSocketAddress virtualHost) {
        this.username = username;
        this.virtualHost = virtualHost;
    }

    /** The host and port the player connected to. */
    public Optional<InetSocketAddress> getVirtualHost() { return Optional.ofNullable(virtualHost); }

    public String getUsername() { return username; }
}
