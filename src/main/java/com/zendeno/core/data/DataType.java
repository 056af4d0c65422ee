package com.zendeno.core.data;

import com.zendeno.core.comm.Command;

/**
 * The kinds of heap data that a session may hold, with the command that answers each; the agent
 * records heap dumps of its own in none so far.
 */
public enum DataType {
    TOTAL_HEAP_USAGE(Command.HEAP_HISTOGRAM),
    HEAP_USAGE(Command.ALLOCATIONS),
    /**
     * HEAP_DUMP and HEAP_DUMP_DATA_CLASSES have no command, so getCommand returns null for them.
     */
    HEAP_DUMP(null),
    HEAP_DUMP_DATA_CLASSES(null);

    private final Command command;

    DataType(Command command) {
        this.command = command;
    }

    public Command getCommand() {
        return command;
    }
}
