/*
 * Filter panel for contention views that places a millisecond threshold spinner next to the
 * MonitorFilter choices. Any change to the spinner fires a filter change, and reset puts the
 * threshold back to 0. The spinner is created in createComponents, so getThreshold,
 * registerListeners, addExtraComponents and reset all depend on that having run.
 */
package com.zendeno.frontend.j.f.d.monitors;

import com.welneria.framework.gui.HelpId;
import com.zendeno.frontend.ui.views.FilterValue;
import com.zendeno.frontend.ui.views.table.FilterPanel;

import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Special component for the filter panels in contention recordings. Contains
 * a filter chooser and a threshold selector.
 */
public class ThresholdFilterPanel extends FilterPanel {
    private JSpinner thresholdSpinner;
    private AbstractContentionsView view;

    public ThresholdFilterPanel(AbstractContentionsView view) {
        super(view);
        this.view = view;
    }

    /**
     * Unboxes the spinner's value, which is an Integer because the number model starts at the
     * integer 0 and reset sets an integer.
     */
    public int getThreshold() {
        return (Integer) thresholdSpinner.getValue();
    }

    /** Returns the selectable filters from {@link MonitorFilter}. */
    protected MonitorFilter[] getFilters() {
        return MonitorFilter.values();
    }

    @Override
    public String getFilterKey() {
        return "monitors";
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        // The default model starts at 0 with no maximum; the minimum of 0 rules out negative
        // thresholds, and each arrow step moves by 100 ms, for example 0 to 100 to 200.
        SpinnerNumberModel model = new SpinnerNumberModel();
        model.setMinimum(0);
        model.setStepSize(100);
        thresholdSpinner = new JSpinner(model);
        ((JSpinner.DefaultEditor) thresholdSpinner.getEditor()).getTextField().setColumns(4);
    }

    @Override
    protected void registerListeners() {
        super.registerListeners();
        // Every spinner change, by arrow or by typing, makes the panel fire a filter change.
        thresholdSpinner.addChangeListener(changeEvent -> fireFilterChanged());
    }

    @Override
    protected void addExtraComponents() {
        add(new JLabel("Threshold in ms: "), "gapleft unrel");
        add(thresholdSpinner);
    }

    @Override
    protected void reset() {
        super.reset();
        // Resets the threshold to 0 after the superclass has reset the filter choice.
        thresholdSpinner.setValue(0);
    }

    @Override
    protected HelpId getHelpId() {
        return HelpId.of("monitors");
    }

    @Override
    protected FilterValue[] getFilterValues() {
        return getFilters();
    }
}
