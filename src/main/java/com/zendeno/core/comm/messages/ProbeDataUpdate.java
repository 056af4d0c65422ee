package com.zendeno.core.comm.messages;

import com.zendeno.agent.probe.SnapshotProbeContextImpl;
import com.zendeno.agent.probe.snapshots.OpenConnectionsData;
import com.zendeno.core.comm.commands.CallStackData;

/**
 * What a probe recorded, as the session read it: its events, the control objects that are open
 * (the payload), the call stacks that the events refer to, and the selection the probe falls in.
 */
public class ProbeDataUpdate {
    private final String probeName;
    private final SnapshotProbeContextImpl context;
    private final CallStackData callStackData;
    private final ProbeSelection.Group selection;

    public ProbeDataUpdate(String probeName, SnapshotProbeContextImpl context, CallStackData callStackData,
                           ProbeSelection.Group selection) {
        // All four values are kept as given; getContext and getPayload read the same context.
        this.probeName = probeName;
        this.context = context;
        this.callStackData = callStackData;
        this.selection = selection;
    }

    public String getProbeName() {
        return probeName;
    }

    public SnapshotProbeContextImpl getContext() {
        return context;
    }

    /**
     * A new OpenConnectionsData is made from the context on each call, so two calls never return
     * the same object.
     */
    public Object getPayload() {
        return new OpenConnectionsData(context);
    }

    public CallStackData getCallStackData() {
        return callStackData;
    }

    public ProbeSelection.Group getSelection() {
        return selection;
    }
}
