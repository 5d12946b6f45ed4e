// Stand-in for the Velocity API, not the real one.
package com.velocitypowered.api.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSource extends Audience {

    boolean hasPermission(String permission);
}
