/*
 * Table model for open virtual connections: after the base columns it adds the opening time, the
 * duration and the status, followed by the type, thread and attribute columns taken from the
 * probe's first special event meta data. Rows sort by opening time, newest first, by default, and
 * events are matched through isSameAs rather than by identity.
 */
package com.zendeno.frontend.probeevents;

import com.zendeno.agent.probe.events.ProbeEvent;
import com.zendeno.agent.probe.structures.EventMetaData;
import com.zendeno.frontend.ProfilerWindow;
import com.zendeno.frontend.ui.base.tree.TreeTableColumn;
import com.zendeno.frontend.views.probes.ProbeDescriptor;
import com.zendeno.frontend.views.probes.probeevents.columns.EventDurationColumn;
import com.zendeno.frontend.views.probes.probeevents.columns.EventStatusColumn;
import com.zendeno.frontend.views.probes.probeevents.columns.TimeColumn;

import java.util.List;

public class OpenedConnectionTree extends ProbeEventTreeModel {
    public OpenedConnectionTree(VirtualConnectionsPanel connectionsPanel,
                                ProbeDescriptor sessionInfo) {
        super(connectionsPanel, sessionInfo);
    }

    @Override
    protected void addColumns(List<TreeTableColumn<ProbeEvent>> list) {
        super.addColumns(list);

        ProbeDescriptor sessionInfo = getSession();
        ProfilerWindow frame = (ProfilerWindow)getProbePanel().getWindow();
        list.add(new TimeColumn("Opened At", frame, sessionInfo).setDefaultSortColumn(true).setSortDescending(true));
        list.add(new EventDurationColumn());
        list.add(new EventStatusColumn(sessionInfo));
        // Only element 0 of the special event meta data is used, and an empty list makes get(0)
        // throw.
        addProbeRows(list, frame, (EventMetaData)sessionInfo.getProbeConfig().getSpecialEventMetaData().get(0));
    }

    @Override
    public boolean isSameEvent(ProbeEvent event1, ProbeEvent event2) {
        return event1.isSameAs(event2);
    }
}
