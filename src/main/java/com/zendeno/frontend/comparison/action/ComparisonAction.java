/*
 * Base menu action that opens a new allocation comparison tab seeded from the row selected in an
 * objects comparison view. Subclasses supply a type name, used in the menu text at construction,
 * and the pane class to create. When run, it warns if the scope is not recorded objects, then
 * creates and adds the pane. It copies in the row name as a filter, the liveness type for the
 * recorded scope and the first two snapshots, then lays out and shows the tabs.
 */
package com.zendeno.frontend.comparison.action;

import com.welneria.framework.gui.IconMenuItemSupport;
import com.zendeno.core.model.options.AggregationLevel;
import com.zendeno.core.model.options.LivenessType;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.comparison.ComparisonFrame;
import com.zendeno.frontend.comparison.SnapshotEntry;
import com.zendeno.frontend.comparison.panel.ComparisonContainer;
import com.zendeno.frontend.comparison.panel.panes.ComparisonPane;
import com.zendeno.frontend.comparison.table.ComparisonInput;
import com.zendeno.frontend.comparison.table.ComparisonOption;
import com.zendeno.frontend.comparison.ComparisonRow;
import com.zendeno.frontend.comparison.ObjectsComparisonView;
import com.zendeno.shared.config.types.ObjectScope;
import com.zendeno.shared.notices.NoticeKey;

import javax.swing.Action;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.List;

public abstract class ComparisonAction extends IconMenuItemSupport {

    private ObjectsComparisonView node;

    public ComparisonAction(ObjectsComparisonView node) {
        this.node = node;
        // getTypeName is called from the constructor, before subclass fields are set, so it must
        // not depend on them.
        putValue(Action.NAME, "Create " + getTypeName() + " Comparison");
        // Starts disabled until it is enabled from outside.
        setEnabled(false);
    }

    protected abstract String getTypeName();

    protected abstract Class<? extends ComparisonPane> getViewClass();

    protected ObjectsComparisonView getNode() {
        return node;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        ComparisonRow row = node.getSelectedRow();
        // Does nothing without a selected row.
        if (row == null) return;

        ComparisonInput object = node.getDataSource().getInput();
        ComparisonFrame frame = (ComparisonFrame)node.getDataSource().getFrame();

        // Option values are wrapped in ComparisonOption objects, keyed by name.
        ObjectScope objectScope = (ObjectScope)((ComparisonOption)object.getOptions().get(
                "objectScope")).getValue();

        // Only the wording and the notice key differ between the two warnings; the comparison is
        // created after the dialog either way.
        if (objectScope == ObjectScope.ALL_OBJECTS) {
            IconLoader
                    .showDialog(
                            frame.getWindow(),
                            "Data may not be comparable",
                            "Warning: You are viewing an all objects statistics.\n\n"
                                    + "Allocation comparisons only show recorded objects. The numbers "
                                    + "in the two comparisons might be unrelated.",
                            2,
                            NoticeKey.RECORDED_OBJECTS_COMPARISON_WARNING);
        } else if (objectScope == ObjectScope.HEAP_SNAPSHOT) {
            IconLoader
                    .showDialog(
                            frame.getWindow(),
                            "Data will not be comparable",
                            "Warning: You are viewing a heap snapshot objects statistics.\n\n"
                                    + "Allocation comparisons show recorded objects. "
                                    + "The numbers in the two comparisons will be unrelated.",
                            2,
                            NoticeKey.HEAPWALKER_OBJECTS_COMPARISON_WARNING);
        }

        ComparisonContainer tabs = frame.getController().getComparisons();

        // The pane is created and added to the tabs before it is configured.
        ComparisonPane comparison = tabs.createComparison(getViewClass());
        tabs.addComparison(comparison);
        AggregationLevel aggregationLevel = (AggregationLevel)((ComparisonOption)object
                .getOptions().get("aggregationLevel")).getValue();
        String label = row.getName();
        // Package rows get a wildcard suffix, so row java.util becomes the filter java.util.*.
        if (aggregationLevel == AggregationLevel.PACKAGE) {
            label += ".*";
        }
        comparison.getFilterSelector().setFilter(label);

        // Liveness is copied only for recorded scope, the only scope that uses it when collecting
        // data.
        if (objectScope == ObjectScope.RECORDED_OBJECTS) {
            comparison.getLivenessSelector().setLivenessType(
                    (LivenessType)((ComparisonOption)object.getOptions().get("livenessType"))
                            .getValue());
        }

        List list = object.getSnapshots();
        // The first two snapshots of the input are reused, which assumes the input holds at least
        // two of them. Selecting them compares.
        comparison.getSnapshotSelector().select((SnapshotEntry)list.get(0), (SnapshotEntry)list.get(1));

        // The layout is updated before the tabs are shown in the frame's window.
        tabs.updateLayout();
        tabs.showIn((Window)frame.getWindow());
    }
}
