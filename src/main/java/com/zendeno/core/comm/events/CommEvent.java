/*
 * Builds connection events only through the three static factories, because the constructor is
 * private. Each factory sets just the fields its type uses and leaves the others null or zero, so
 * a reader checks getType before trusting the other getters.
 */
package com.zendeno.core.comm.events;

import com.zendeno.core.comm.commands.CommandResult;

/**
 * An event of a connection: the progress of a load, an answer (DATA_AVAILABLE with its response)
 * or an error after which the connection answers no more.
 */
public class CommEvent {
    public enum Type {
        PROGRESS_INFO,
        DATA_AVAILABLE,
        UNRECOVERABLE_ERROR
    }

    private final Type type;
    private final CommandResult response;
    private final int current;
    private final int total;
    private final String message;

    private CommEvent(Type type, CommandResult response, int current, int total, String message) {
        this.type = type;
        this.response = response;
        this.current = current;
        this.total = total;
        this.message = message;
    }

    /**
     * Only progress events carry counts; the response stays null.
     */
    public static CommEvent progress(int current, int total, String message) {
        return new CommEvent(Type.PROGRESS_INFO, null, current, total, message);
    }

    /**
     * An answer carries its response alone, with both counts at zero and no message.
     */
    public static CommEvent dataAvailable(CommandResult response) {
        return new CommEvent(Type.DATA_AVAILABLE, response, 0, 0, null);
    }

    /**
     * An error keeps only its message; both counts read as zero.
     */
    public static CommEvent error(String message) {
        return new CommEvent(Type.UNRECOVERABLE_ERROR, null, 0, 0, message);
    }

    public Type getType() {
        return type;
    }

    public CommandResult getResponse() {
        return response;
    }

    public int getCurrent() {
        return current;
    }

    public int getTotal() {
        return total;
    }

    public String getMessage() {
        return message;
    }
}
