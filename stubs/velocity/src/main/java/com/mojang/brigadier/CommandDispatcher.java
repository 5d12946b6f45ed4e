// Stand-in for Brigadier, not the real one.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.tree.CommandNode;

public class CommandDispatcher<S> {

    private final List<CommandNode<S>> roots = new ArrayList<>();

    public void register(CommandNode<S> node) {
        roots.add(node);
    }

    /** Runs {@code input} through the tree; an unknown or incomplete command is refused. */
    public int execute(String input, S source) {
        Map<String, Object> arguments = new HashMap<>();
        List<CommandNode<S>> options = roots;
        CommandNode<S> node = null;
        String rest = input.strip();
        while (!rest.isEmpty()) {
            CommandNode<S> matched = null;
            int used = -1;
            for (CommandNode<S> child : options) {
                used = child.canUse(source) ? child.parse(rest, arguments) : -1;
                if (used >= 0) {
                    matched = child;
                    break;
                }
            }
            if (matched == null) break;
            node = matched;
            options = matched.getChildren();
            rest = rest.substring(used).strip();
        }
        if (node == null || !rest.isEmpty() || node.getCommand() == null) {
            // Refused input throws IllegalArgumentException in this stub, whereas Brigadier's
            // execute throws the checked CommandSyntaxException.
            throw new IllegalArgumentException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
