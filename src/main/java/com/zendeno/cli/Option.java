/*
 * An immutable description of one option: its name, the argument name shown after "=", its
 * description, and whether the usage text hides it.
 */
package com.zendeno.cli;

/**
 * A command line option as shown in the usage text, "-name" or "-name=argumentName".
 */
public class Option {
    private final String name;
    private final String argumentName;
    private final String description;
    private final boolean hidden;

    /**
     * An argumentName of PID, as in the pid option, shows as -pid=PID.
     */
    public Option(String name, String argumentName, String description, boolean hidden) {
        this.name = name;
        this.argumentName = argumentName;
        this.description = description;
        this.hidden = hidden;
    }

    public String getName() {
        return name;
    }

    public String getArgumentName() {
        return argumentName;
    }

    public String getDescription() {
        return description;
    }

    public boolean isHidden() {
        return hidden;
    }
}
