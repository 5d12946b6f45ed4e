// Stand-in for Brigadier, not the real one.
package com.mojang.brigadier.arguments;

public final class StringArgumentType implements ArgumentType<String> {

    private StringArgumentType() {}

    /** The rest of the line, whatever characters it holds. */
    public static StringArgumentType greedyString() {
        return new StringArgumentType();
    }

    @Override
    public String parse(String input) { return input; }
}
