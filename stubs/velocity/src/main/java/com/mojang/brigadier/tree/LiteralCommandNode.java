// Stand-in for Brigadier, not the real one.
package com.mojang.brigadier.tree;

import java.util.Map;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;

public final class LiteralCommandNode<S> extends CommandNode<S> {

    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
        super(command, requirement);
        this.literal = literal;
    }

    /**
     * Returns -1 on a mismatch, where Brigadier's literal parse throws a syntax exception.
     */
    @Override
    public int parse(String input, Map<String, Object> arguments) {
        boolean word = input.startsWith(literal)
                && (input.length() == literal.length() || input.charAt(literal.length()) == ' ');
        return word ? literal.length() : -1;
    }
}
