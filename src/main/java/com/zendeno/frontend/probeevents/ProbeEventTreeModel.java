/*
 * Base table model for probe events. It has no root node, drops events whose source id differs
 * from the one chosen in the detail panel's filter settings, and spans the first cell of secondary
 * event rows over two columns. Subclasses add columns, and addProbeRows appends the type, thread
 * and attribute columns. sessionInfo is assigned before initColumns runs in the constructor.
 */
package com.zendeno.frontend.probeevents;

import com.jidesoft.grid.CellSpan;
import com.zendeno.agent.probe.events.ProbeEvent;
import com.zendeno.agent.probe.events.SecondaryProbeEvent;
import com.zendeno.agent.probe.structures.AdditionalDataDescriptor;
import com.zendeno.agent.probe.structures.EventMetaData;
import com.zendeno.frontend.ProfilerWindow;
import com.zendeno.frontend.ui.base.tree.EventTreeModel;
import com.zendeno.frontend.ui.base.tree.TreeTableColumn;
import com.zendeno.frontend.ui.base.tree.TreeTableOwner;
import com.zendeno.frontend.ui.base.tree.TreeTablePanel;
import com.zendeno.frontend.views.probes.ProbeDescriptor;
import com.zendeno.frontend.views.probes.common.AbstractProbePanel;
import com.zendeno.frontend.views.probes.probeevents.columns.AttributeColumn;
import com.zendeno.frontend.views.probes.probeevents.columns.EventThreadColumn;
import com.zendeno.frontend.views.probes.probeevents.columns.EventTypeColumn;

import java.util.List;

public abstract class ProbeEventTreeModel extends EventTreeModel {
    private ProbeDescriptor sessionInfo;

    /**
     * A single span starting at column 0 and covering one row and two columns; getCellSpanAt
     * rewrites its row and returns this same object on every call.
     */
    private CellSpan rowSpan = new CellSpan(0, 0, 1, 2);

    public ProbeEventTreeModel(AbstractProbeEventsPanel<?, ?> probeEventsPanel, ProbeDescriptor sessionInfo) {
        super(probeEventsPanel);
        this.sessionInfo = sessionInfo;
        initColumns();
    }

    @Override
    protected boolean hasRootNode() {
        return false;
    }

    public ProbeDescriptor getSession() {
        return sessionInfo;
    }

    public AbstractProbeEventsPanel<?, ?> getProbePanel() {
        return (AbstractProbeEventsPanel<?, ?>) super.getTreeTablePanel();
    }

    /**
     * Type and thread columns are always optional; an attribute column is optional only if
     * AbstractProbePanel.isOptionalAttribute says so.
     */
    protected void addProbeRows(List<TreeTableColumn<ProbeEvent>> list,
                                ProfilerWindow frame,
                                EventMetaData metaData) {
        list.add(markOptional(new EventTypeColumn()));
        list.add(markOptional(new EventThreadColumn(frame)));

        // one column per attribute of the event meta data, indexed by position
        int idx = 0;
        for (AdditionalDataDescriptor emd : metaData.getAttributes()) {
            // The index is the attribute's position in getAttributes; for example, the third
            // attribute gets index 2.
            AttributeColumn row = new AttributeColumn(emd, idx);
            if (AbstractProbePanel.isOptionalAttribute(emd)) {
                markOptional(row);
            }
            list.add(row);

            ++idx;
        }
    }

    protected ProbeEvent toProbeEvent(Object v) {
        return (ProbeEvent)v;
    }

    protected ProbeEvent acceptEvent(ProbeEvent v) {
        // A selected id of 0 or less shows every source; otherwise only matching events go on to
        // the base filter, and a null return drops the event.
        int selectedId = ((ProbeEventCountPanel)getProbePanel().getDetailView()).getFilterSettings().getSelectedId();
        if (selectedId > 0 && v.getSourceId() != selectedId) {
            return null;
        }
        return (ProbeEvent) super.filterNode(v);
    }

    @Override
    protected boolean hasSpannedCells() {
        return true;
    }

    @Override
    public CellSpan getCellSpanAt(int rowIdx, int columnIdx) {
        if (columnIdx == 0) {
            ProbeEventRow row = (ProbeEventRow)getProbePanel().getTreeTable().getRowAt(rowIdx);
            if (row.getEvent() instanceof SecondaryProbeEvent) {
                rowSpan.setRow(rowIdx);
                return rowSpan;
            }
        }
        return null;
    }

    @Override
    public boolean isCellSpanOn() {
        return true;
    }

    /**
     * Identity by default; OpenedConnectionTree compares through isSameAs instead.
     */
    public boolean isSameEvent(ProbeEvent event1, ProbeEvent event2) {
        return event1 == event2;
    }

    @Override
    protected Object filterNode(Object v) {
        return acceptEvent((ProbeEvent)v);
    }

    @Override
    public TreeTablePanel getTreeTablePanel() {
        return getProbePanel();
    }

    @Override
    public TreeTableOwner getOwner() {
        return getProbePanel();
    }

    @Override
    protected Object nodeToValue(Object node) {
        return toProbeEvent(node);
    }
}
