// Stand-in for the Velocity API, not the real one.
package com.velocitypowered.api.command;

import com.mojang.brigadier.CommandDispatcher;

import net.kyori.adventure.text.Component;

public final class CommandManager {

    private final CommandDispatcher<CommandSource> dispatcher = new CommandDispatcher<>();

    public void register(BrigadierCommand command) {
        dispatcher.register(command.getNode());
    }

    /** Runs a typed command line for {@code source}; a line the tree refuses is answered so. */
    public void execute(CommandSource source, String line) {
        try {
            dispatcher.execute(line, source);
        } catch (IllegalArgumentException e) {
            source.sendMessage(Component.text(e.getMessage()));
        }
    }
}
