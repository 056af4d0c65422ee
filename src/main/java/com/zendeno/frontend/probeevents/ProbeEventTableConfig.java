/*
 * Table configuration for probe event panels that adds the owner's recording action to the context
 * menu's view actions.
 */
package com.zendeno.frontend.probeevents;

import com.welneria.framework.gui.menus.ActionMenu;
import com.zendeno.frontend.ui.base.tree.TableConfig;
import com.zendeno.frontend.views.components.actions.RecordingAction;

public class ProbeEventTableConfig extends TableConfig {
    private AbstractProbeEventsPanel<?, ?> owner;

    public ProbeEventTableConfig(AbstractProbeEventsPanel<?, ?> probeEventsPanel) {
        this(probeEventsPanel, true);
    }

    /**
     * Passing false skips initialize, so the caller has to run it later.
     */
    protected ProbeEventTableConfig(AbstractProbeEventsPanel<?, ?> probeEventsPanel, boolean initNow) {
        super(probeEventsPanel);
        owner = probeEventsPanel;
        if (initNow) {
            initialize();
        }
    }

    @Override
    protected void fillMenu(ActionMenu m) {
        super.fillMenu(m);

        RecordingAction probeView = this.owner.getProbeView();
        if (probeView != null) {
            m.addAction(probeView, ActionMenu.VIEW_ACTIONS);
        }
    }
}
