package com.zendeno.core.comm.data;

import com.zendeno.core.comm.commands.CommandResult;
import com.zendeno.core.data.CallTree;

/**
 * The call tree of a probe's payloads. The agent records none, so no command answers with it.
 */
public abstract class ProbeCallTreeData extends CommandResult {
    public abstract CallTree getCallStackTree();
}
