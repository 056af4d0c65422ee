/*
 * Action with no setup of its own; the constructor hands the new instance to
 * ActionSetup.configure.
 */
package com.zendeno.frontend.graph.actions;

import com.zendeno.frontend.ui.base.actions.ActionBase;
import com.zendeno.frontend.views.heap.walker.references.common.ActionSetup;

public class GraphActionRegistrar extends ActionBase {

    public GraphActionRegistrar() {
        ActionSetup.configure(this);
    }
}
