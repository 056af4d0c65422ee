package com.zendeno.core.monitors;

import com.zendeno.core.comm.commands.CallStackData;
import com.zendeno.core.data.CallStackNode;
import com.zendeno.core.data.IdLineNumberPair;

import java.util.ArrayList;
import java.util.List;

/**
 * What the monitor events of a recording refer to: the call stacks of the agent.
 */
public class ProfilingInfo {
    private final CallStackData callStacks;

    public ProfilingInfo(CallStackData callStacks) {
        this.callStacks = callStacks;
    }

    /**
     * The frames of a call stack, innermost first; an unknown id gives none.
     */
    public List<IdLineNumberPair> getStackTrace(int stackId) {
        List<IdLineNumberPair> frames = new ArrayList<>();
        // Stops before the node without parent, so the root is left out; an unknown id gives a
        // null node and an empty list.
        for (CallStackNode node = callStacks.getNode(stackId); node != null && node.getParent() != null; node = node.getParent())
            frames.add(new IdLineNumberPair(node.getMethodId(), (short) node.getLineNumber()));
        return frames;
    }
}
