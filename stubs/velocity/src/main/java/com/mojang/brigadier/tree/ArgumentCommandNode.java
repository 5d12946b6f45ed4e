// Stand-in for Brigadier, not the real one.
package com.mojang.brigadier.tree;

import java.util.Map;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;

public final class ArgumentCommandNode<S, T> extends CommandNode<S> {

    private final String name;
    private final ArgumentType<T> type;

    public ArgumentCommandNode(String name, ArgumentType<T> type, Command<S> command, Predicate<S> requirement) {
        super(command, requirement);
        this.name = name;
        this.type = type;
    }

    /** The one argument type here, a greedy string, takes the rest of the line. */
    @Override
    public int parse(String input, Map<String, Object> arguments) {
        arguments.put(name, type.parse(input));
        return input.length();
    }
}
