/*
 * Duration event with public next and previous links, chosen by create when allowMultiple is true.
 * Its control object id comes from an attached ControlObjectInfo. It does not override
 * setControlObjectId, so an id read from a stream is dropped by the base no-op. The init overloads
 * fill the fields from a payload info and return this.
 */
package com.zendeno.agent.probe.events;

import com.zendeno.agent.probe.AnnotationHandler;
import com.zendeno.agent.probe.Descriptor;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.payload.DefaultPayloadInfo;
import com.zendeno.agent.probe.structures.ControlObjectInfo;
import com.zendeno.api.agent.probe.ProbeEvent;

public class LinkedDurationEvent extends BaseProbeEvent {
    /**
     * Nothing in this class sets or clears these links; whoever chains the events maintains them.
     */
    public LinkedDurationEvent next;
    public LinkedDurationEvent previous;
    private ControlObjectInfo controlObjectInfo;

    public LinkedDurationEvent() {
    }

    public ProbeEvent init(Descriptor descriptor) {
        // Builds a payload info for the descriptor, fills it, and copies it in; the duration is
        // then reset to 0 after init(BasePayloadInfo) has set it.
        init(AnnotationHandler.fillAnnotationInfo(new DefaultPayloadInfo(descriptor, null, 0), true));
        this.duration = 0;
        return this;
    }

    public LinkedDurationEvent init(String description) {
        init(AnnotationHandler.fillAnnotationInfo(new DefaultPayloadInfo(description, null, 0), true));
        this.duration = 0;
        return this;
    }

    public LinkedDurationEvent init(BasePayloadInfo basePayloadInfo) {
        this.descriptor = basePayloadInfo.getDescriptor();
        // Narrowed to int with its sign kept, so a negative id from the payload still marks the
        // event deferred.
        this.callTreeId = (int) basePayloadInfo.getCallTreeId();
        this.threadId = basePayloadInfo.getThreadManagerId();
        this.startTime = basePayloadInfo.getTimeStampMicro();
        this.duration = basePayloadInfo.getTime(4);
        return this;
    }

    public LinkedDurationEvent(int type) {
        super(type);
    }

    public ControlObjectInfo getControlObjectInfo() {
        return controlObjectInfo;
    }

    public void setControlObjectInfo(ControlObjectInfo controlObjectInfo) {
        this.controlObjectInfo = controlObjectInfo;
    }

    public int getControlObjectId() {
        // Reports 0 when no ControlObjectInfo is attached.
        return controlObjectInfo == null ? 0 : controlObjectInfo.getId();
    }
}
