// Stand-in for Brigadier's ArgumentType, written from the mod's calls: turns one typed word into
// an argument's value.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    T parse(String word) throws CommandSyntaxException;
}
