// Stand-in for the Velocity API, not the real one.
package com.velocitypowered.api.proxy.server;

import java.nio.charset.StandardCharsets;

import com.velocitypowered.api.proxy.messages.ChannelIdentifier;

/** A game server behind the stand-in proxy: it prints the plugin messages it is sent. */
public final class RegisteredServer {

    private final String name;

    public RegisteredServer(String name) {
        this.name = name;
    }

    public boolean sendPluginMessage(ChannelIdentifier identifier, byte[] data) {
        System.out.println("[" + name + "] plugin message on " + identifier.getId() + ": "
                + new String(data, StandardCharsets.UTF_8));
        return true;
    }
}
