/*
 * Linked duration event that also stores secondary events; it is the class create picks for
 * duration events with secondary data when allowMultiple is true.
 */
package com.zendeno.agent.probe.events;

public class LinkedDurationWithSecondaryEvent extends LinkedDurationEvent {
    private SecondaryEvent[] secondaryEvents;

    public LinkedDurationWithSecondaryEvent(int type) {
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
