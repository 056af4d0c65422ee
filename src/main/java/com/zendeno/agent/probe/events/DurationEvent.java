/*
 * Duration event that adds real storage for the control object id, so both readInstance and write
 * carry it.
 */
package com.zendeno.agent.probe.events;

public class DurationEvent extends BaseProbeEvent {
    private int controlObjectId;

    DurationEvent(int type) {
        super(type);
    }

    public int getControlObjectId() {
        return controlObjectId;
    }

    public void setControlObjectId(int controlObjectId) {
        this.controlObjectId = controlObjectId;
    }
}
