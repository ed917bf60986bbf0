// Stand-in for Mojang's Brigadier com.mojang.brigadier.builder.ArgumentBuilder: a command node and its children.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final List<ArgumentBuilder<S, ?>> arguments = new ArrayList<>();
    private Predicate<S> requirement = source -> true;
    private Command<S> command;

    protected abstract T getThis();

    public T then(ArgumentBuilder<S, ?> argument) {
        // Stores the builder itself; Brigadier builds the child node at this call, so later
        // changes to the builder would be lost.
        arguments.add(argument);
        return getThis();
    }

    public T requires(Predicate<S> newRequirement) {
        requirement = newRequirement;
        return getThis();
    }

    public T executes(Command<S> newCommand) {
        command = newCommand;
        return getThis();
    }

    public List<ArgumentBuilder<S, ?>> getArguments() {
        return arguments;
    }

    public Predicate<S> getRequirement() {
        return requirement;
    }

    public Command<S> getCommand() {
        return command;
    }
}
