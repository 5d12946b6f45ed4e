// Stand-in for the Velocity API, not the real one.
package com.velocitypowered.api.proxy.messages;

public final class LegacyChannelIdentifier implements ChannelIdentifier {

    private final String name;

    public LegacyChannelIdentifier(String name) {
        this.name = name;
    }

    @Override
    public String getId() { return name; }
}
