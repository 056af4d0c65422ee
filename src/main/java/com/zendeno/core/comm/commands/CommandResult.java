package com.zendeno.core.comm.commands;

import com.zendeno.agent.io.Streamable;

/**
 * The answer to a command, the same from a snapshot file and from a live agent, which sends it
 * as it writes itself.
 */
public abstract class CommandResult implements Streamable {
    /**
     * False until setFailed sets it.
     */
    private boolean failed;

    public boolean isFailed() {
        return failed;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }
}
