package com.zendeno.core.comm.connection;

import com.zendeno.agent.io.Streamable;
import com.zendeno.core.comm.Command;
import com.zendeno.core.comm.commands.CommandResult;

/**
 * Answers commands one at a time, from a snapshot or from a live agent.
 */
public interface SnapshotReader {
    /**
     * @param argument the command's argument, null for none
     */
    CommandResult execute(Command command, Streamable argument);

    boolean isReady();
}
