package com.zendeno.core.comm.data;

import com.zendeno.core.comm.commands.CommandResult;
import com.zendeno.core.data.CallTree;

/**
 * The call tree of the recorded allocations. ALLOCATIONS answers with it.
 */
public abstract class AllocationData extends CommandResult {
    /**
     * The tree that ALLOCATIONS answers with; subclasses decide which objects it holds.
     */
    public abstract CallTree getAllocationTree();
}
