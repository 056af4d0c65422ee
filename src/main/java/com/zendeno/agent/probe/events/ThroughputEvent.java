/*
 * Duration event that keeps a throughput count, so the value read by readInstance is stored and
 * sent again by write.
 */
package com.zendeno.agent.probe.events;

public class ThroughputEvent extends DurationEvent {
    private int throughput;

    ThroughputEvent(int type) {
        super(type);
    }

    public int getThroughput() {
        return throughput;
    }

    public BaseProbeEvent throughput(int throughput) {
        this.throughput = throughput;
        return this;
    }
}
