// Stand-in for Brigadier, not the real one.
package com.mojang.brigadier.arguments;

public interface ArgumentType<T> {
    /** The value of the argument written as {@code input}. */
    T parse(String input);
}
