// Stand-in for the Velocity API, not the real one.
package com.velocitypowered.api.proxy.messages;

public interface ChannelIdentifier {
    String getId();
}
