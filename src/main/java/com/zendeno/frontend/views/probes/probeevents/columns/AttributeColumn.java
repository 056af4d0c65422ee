/*
 * Column showing one event attribute, headed by the attribute's name. It reads the additional-data
 * slot at the index fixed when the column is built.
 */
package com.zendeno.frontend.views.probes.probeevents.columns;

import com.zendeno.agent.probe.events.ProbeEvent;
import com.zendeno.agent.probe.structures.AdditionalDataDescriptor;
import com.zendeno.frontend.ui.base.tree.TreeTableColumn;

/**
 * An attribute of events: the value of their additional data at an index.
 */
public class AttributeColumn extends TreeTableColumn<ProbeEvent> {
    private final int index;

    public AttributeColumn(AdditionalDataDescriptor attribute, int index) {
        super(attribute.getName());
        this.index = index;
    }

    public Object getValue(ProbeEvent event) {
        Object[] data = event.getAdditionalData();
        // An event with no additional data, or with fewer entries than index, yields null instead
        // of throwing.
        return data == null || index >= data.length ? null : data[index];
    }
}
