/*
 * Linked duration event that keeps a throughput count, so getThroughput reports the stored value
 * instead of 0.
 */
package com.zendeno.agent.probe.events;

public class LinkedThroughputEvent extends LinkedDurationEvent {
    private int throughput;

    LinkedThroughputEvent(int type) {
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
