// Stand-in for Brigadier's CommandDispatcher, written from the mod's calls: holds the registered
// command trees, runs a typed line for a source and lists tab completions for a partial line.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final LiteralArgumentBuilder<S> root = new LiteralArgumentBuilder<>("");

    public void register(LiteralArgumentBuilder<S> command) {
        root.then(command);
    }

    public int execute(String line, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        ArgumentBuilder<S, ?> node = walk(line.trim(), source, arguments);
        if (node.getCommand() == null)
            throw new CommandSyntaxException("Incomplete command: " + line.trim());
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    public List<String> getCompletionSuggestions(String partial, S source) throws CommandSyntaxException {
        int wordStart = partial.lastIndexOf(' ') + 1;
        Map<String, Object> arguments = new HashMap<>();
        ArgumentBuilder<S, ?> node = walk(partial.substring(0, wordStart).trim(), source, arguments);
        SuggestionsBuilder builder = new SuggestionsBuilder(partial.substring(wordStart));
        CommandContext<S> context = new CommandContext<>(source, arguments);
        for (ArgumentBuilder<S, ?> child : node.getChildren())
            if (child.canUse(source))
                child.listSuggestions(context, builder);
        return builder.buildFuture().join().getList();
    }

    // Follows the words down the tree. Literal children are tried before argument children, and a
    // child whose requirement fails does not exist for this source.
    private ArgumentBuilder<S, ?> walk(String words, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        ArgumentBuilder<S, ?> node = root;
        for (String word : words.isEmpty() ? new String[0] : words.split(" +")) {
            ArgumentBuilder<S, ?> next = null;
            for (boolean literals : new boolean[] {true, false})
                for (ArgumentBuilder<S, ?> child : node.getChildren())
                    if (next == null && child.canUse(source) && (child instanceof LiteralArgumentBuilder) == literals
                            && child.parse(word, arguments))
                        next = child;
            if (next == null)
                throw new CommandSyntaxException("Unknown command: " + words);
            node = next;
        }
        return node;
    }
}
