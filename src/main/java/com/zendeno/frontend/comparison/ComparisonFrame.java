/*
 * Builds the Objects comparison pane. Boxes for scope, aggregation level and liveness feed named
 * options of a ComparisonInput, and any new choice in them runs compare again. The value type and
 * the only-common box instead change the ObjectsComparisonSettings and just redraw the view from
 * the rows already compared. compare takes the selected snapshots, refreshes the
 * ComparisonDataSource and puts a snapshot failure in the result line. The table is the data
 * source's model, reached through getView.
 */
package com.zendeno.frontend.comparison;

import com.zendeno.core.model.options.AggregationLevel;
import com.zendeno.core.snapshot.SnapshotException;
import com.zendeno.frontend.ProfilerWindow;
import com.zendeno.frontend.comparison.panel.ComparisonContainer;
import com.zendeno.frontend.comparison.panel.panes.ComparisonPane;
import com.zendeno.frontend.comparison.table.ComparisonInput;
import com.zendeno.frontend.comparison.table.ComparisonOption;
import com.zendeno.shared.config.ObjectsComparisonSettings;
import com.zendeno.shared.config.types.ObjectScope;
import com.zendeno.shared.config.types.ValueType;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;

/**
 * The comparison of the objects of two snapshots: a row per class or package with its instance
 * count and size in both and their differences.
 */
public class ComparisonFrame extends ComparisonPane {
    private final ObjectsComparisonSettings settings = new ObjectsComparisonSettings();
    private final ComparisonInput input = new ComparisonInput();
    private final ComparisonDataSource dataSource;

    public ComparisonFrame(ComparisonContainer container) {
        super(container);
        getFilterSelector().setVisible(false);
        addOption("objectScope", new JComboBox<>(ObjectScope.values()));
        // Only class and package level are offered here.
        addOption("aggregationLevel", new JComboBox<>(new AggregationLevel[] {AggregationLevel.CLASS, AggregationLevel.PACKAGE}));
        addOption("livenessType", getLivenessSelector());
        JComboBox<ValueType> valueType = new JComboBox<>(ValueType.values());
        valueType.setName("valueType");
        // The value type and the common-only choice change how the compared rows are shown, so
        // they redraw the view without comparing again.
        valueType.addActionListener(e -> {
            settings.setValueType((ValueType) valueType.getSelectedItem());
            getView().dataChanged();
        });
        header.add(valueType);
        JCheckBox onlyCommon = new JCheckBox("Only classes in both");
        onlyCommon.setName("onlyCommon");
        onlyCommon.addActionListener(e -> {
            settings.setOnlyCommon(onlyCommon.isSelected());
            getView().dataChanged();
        });
        header.add(onlyCommon);
        // Created after the options are in the input; getView depends on it, so the view is added
        // only afterwards.
        dataSource = new ComparisonDataSource(input, this);
        add(getView());
    }

    /** An option of the input that the box chooses; a new choice compares again. */
    private void addOption(String name, JComboBox<?> box) {
        // The option starts with the box's current selection, so the input holds every default
        // before any choice is made.
        ComparisonOption option = new ComparisonOption(box.getSelectedItem());
        input.getOptions().put(name, option);
        box.setName(name);
        box.addActionListener(e -> {
            option.setValue(box.getSelectedItem());
            compare();
        });
        header.add(box);
    }

    @Override
    public String getTitle() {
        return "Objects";
    }

    @Override
    public void compare() {
        input.setSnapshots(getSnapshotSelector().getSelected());
        // A SnapshotException puts its message in the result line; a successful refresh blanks it.
        try {
            dataSource.refresh();
            setResult(" ");
        } catch (SnapshotException e) {
            setResult(e.getMessage());
        }
    }

    public ObjectsComparisonView getView() {
        return (ObjectsComparisonView) dataSource.getModel();
    }

    public ObjectsComparisonSettings getSettings() {
        return settings;
    }

    public ProfilerWindow getWindow() {
        return getContainer().getWindow();
    }

    /** The window that holds the comparisons. */
    public ProfilerWindow getController() {
        // Returns the same window as getWindow.
        return getContainer().getWindow();
    }

    /** Every scope of objects has their sizes. */
    public boolean isSizeEnabled() {
        return true;
    }
}
