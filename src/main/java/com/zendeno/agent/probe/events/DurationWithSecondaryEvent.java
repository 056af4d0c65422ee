/*
 * Duration event that stores its secondary events, so readInstance keeps the decoded secondaries
 * and write sends their count and contents.
 */
package com.zendeno.agent.probe.events;

public class DurationWithSecondaryEvent extends DurationEvent {
    private SecondaryEvent[] secondaryEvents;

    public DurationWithSecondaryEvent(int type) {
        super(type);
    }

    public SecondaryEvent[] getSecondaryEvents() {
        return secondaryEvents;
    }

    public BaseProbeEvent secondaryEvents(SecondaryEvent[] secondaryEvents) {
        this.secondaryEvents = secondaryEvents;
        return this;
    }
}
