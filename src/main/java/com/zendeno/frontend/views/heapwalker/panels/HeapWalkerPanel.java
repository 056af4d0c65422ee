package com.zendeno.frontend.views.heapwalker.panels;

import com.zendeno.core.data.HeapAggregate;
import com.zendeno.core.heap.selection.sets.ObjectSet;
import com.zendeno.core.model.options.AggregationLevel;
import com.zendeno.frontend.views.heapwalker.HeapWalker;
import com.zendeno.frontend.views.heapwalker.panels.base.PanelAction;
import com.zendeno.frontend.views.heapwalker.steps.SelectionStep;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

/**
 * A view of the heap walker that shows the current object set and selects parts of it.
 */
public abstract class HeapWalkerPanel extends JPanel {
    private final HeapWalker heapWalker;
    /**
     * Filled by PanelAction's constructor. The list is handed out as is, not copied.
     */
    private final List<PanelAction> actions = new ArrayList<>();

    protected HeapWalkerPanel(HeapWalker heapWalker) {
        super(new BorderLayout());
        this.heapWalker = heapWalker;
    }

    public HeapWalker getHeapWalker() {
        return heapWalker;
    }

    /**
     * The live list: adding to it registers an action with this panel.
     */
    public List<PanelAction> getActions() {
        return actions;
    }

    public ObjectSet getObjectSet() {
        return heapWalker.getObjectSet();
    }

    /**
     * Makes the set the heap walker's current object set, reached by the step.
     */
    public void showObjectSet(ObjectSet objectSet, SelectionStep step) {
        heapWalker.showObjectSet(objectSet, step);
    }

    /**
     * The selected rows, null if none is selected.
     */
    public abstract HeapAggregate[] getSelectedAggregates();

    public abstract AggregationLevel getAggregationLevel();
}
