/*
 * Holds a payload's description or descriptor together with an integer type and a memento object.
 * The type is fixed at construction, while the memento can be swapped through its setter.
 */
package com.zendeno.agent.probe.payload;

import com.zendeno.agent.probe.Descriptor;
import com.zendeno.api.agent.probe.PayloadInfo;

public class DefaultPayloadInfo extends BasePayloadInfo implements PayloadInfo {
    private int type;
    /**
     * Kept only for callers: this class stores and returns it but never reads it.
     */
    private Object memento;

    public DefaultPayloadInfo(String description, Object memento, int type) {
        super(description);
        this.memento = memento;
        this.type = type;
    }

    public DefaultPayloadInfo(Descriptor descriptor, Object memento, int type) {
        super(descriptor);
        this.memento = memento;
        this.type = type;
    }

    public Object getMemento() {
        return memento;
    }

    public void setMemento(Object memento) {
        this.memento = memento;
    }
    public int getType() {
        return type;
    }
}
