/*
 * Holds one progress report and the object that sent it; the four values are fixed in the
 * constructor and the getters return them unchanged, with no check that current stays within
 * total.
 */
package com.zendeno.core.comm.events;

/**
 * current of total steps done; the message names the last one.
 */
public class ProgressInfo {
    private final Object source;
    private final int current;
    private final int total;
    private final String message;

    public ProgressInfo(Object source, int current, int total, String message) {
        this.source = source;
        this.current = current;
        this.total = total;
        this.message = message;
    }

    public Object getSource() {
        return source;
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
