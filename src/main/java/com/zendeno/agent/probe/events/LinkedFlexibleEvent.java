/*
 * Linked duration event that stores the additional data array, so it keeps the tagged values that
 * the base class discards.
 */
package com.zendeno.agent.probe.events;

import com.zendeno.api.agent.probe.ProbeEvent;

public class LinkedFlexibleEvent extends LinkedDurationEvent {
    private Object[] additionalData;

    LinkedFlexibleEvent(int type) {
        super(type);
    }

    public ProbeEvent additionalData(Object[] additionalData) {
        this.additionalData = additionalData;
        return this;
    }

    public Object[] getAdditionalData() {
        return additionalData;
    }
}
