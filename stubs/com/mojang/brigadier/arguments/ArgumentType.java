// Stand-in for Mojang's Brigadier com.mojang.brigadier.arguments.ArgumentType: parses one typed word.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    /**
     * Takes a whole word here; Brigadier's parse reads a StringReader.
     */
    T parse(String word) throws CommandSyntaxException;
}
