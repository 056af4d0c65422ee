/*
 * Duration event that stores the additional data array, so values decoded by readAdditionalData
 * are kept and write sends them descriptor by descriptor.
 */
package com.zendeno.agent.probe.events;

import com.zendeno.api.agent.probe.ProbeEvent;

public class FlexibleEvent extends DurationEvent {
    private Object[] additionalData;

    FlexibleEvent(int type) {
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
