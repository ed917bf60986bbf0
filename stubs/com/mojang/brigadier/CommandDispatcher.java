// Stand-in for Mojang's Brigadier com.mojang.brigadier.CommandDispatcher: the command tree and its parser.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private static final String UNKNOWN = "Unknown or incomplete command";

    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    /**
     * Keeps the builder as another root even when one of the same name exists; Brigadier merges it
     * into the existing root child of that name.
     */
    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    // Walks the tree word by word, then runs the command of the last node
    public int execute(String input, S source) throws CommandSyntaxException {
        List<ArgumentBuilder<S, ?>> options = roots;
        ArgumentBuilder<S, ?> node = null;
        Map<String, Object> arguments = new HashMap<>();
        // Any run of whitespace separates words and each argument takes exactly one word, unlike
        // Brigadier, whose argument types read from a string reader and may span spaces.
        for (String word : input.trim().split("\\s+")) {
            node = match(options, word, source, arguments);
            options = node.getArguments();
        }
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException(UNKNOWN);
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    private ArgumentBuilder<S, ?> match(List<ArgumentBuilder<S, ?>> options, String word, S source, Map<String, Object> arguments) throws CommandSyntaxException {
        CommandSyntaxException argumentError = null;
        // Tried in registration order and the first match wins; Brigadier prefers a matching
        // literal over every argument.
        for (ArgumentBuilder<S, ?> option : options) {
            if (!option.getRequirement().test(source)) {
                continue;
            }
            if (option instanceof LiteralArgumentBuilder<?> literal && literal.getLiteral().equals(word)) {
                return option;
            }
            if (option instanceof RequiredArgumentBuilder<?, ?> argument) {
                try {
                    arguments.put(argument.getName(), argument.getType().parse(word));
                    return option;
                } catch (CommandSyntaxException e) {
                    argumentError = e;
                }
            }
        }
        throw argumentError != null ? argumentError : new CommandSyntaxException(UNKNOWN);
    }
}
