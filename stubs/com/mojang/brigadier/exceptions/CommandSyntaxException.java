// Stand-in for Brigadier's CommandSyntaxException, written from the mod's calls: a command error
// whose message reaches the source as a failure.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
