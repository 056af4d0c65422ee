/*
 * Provides one spinner for the allocation recording rate, which is read into and set from call
 * stack options; initialize must run to lay out the panel.
 */
package com.zendeno.frontend.model.callstack;

import com.zendeno.core.model.CallStackOptions;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

/**
 * Edits how allocations are recorded with their call stacks: every n-th allocation.
 */
public class CallStackOptionsPanel extends JPanel {
    /**
     * Starts at 1, and its arrows and editor stay within 1 to 1000 in steps of 1.
     */
    private final JSpinner rate = new JSpinner(new SpinnerNumberModel(1, 1, 1000, 1));

    public void initialize() {
        setLayout(new MigLayout("insets 0"));
        rate.setName("rate");
        add(new JLabel("Record every"));
        add(rate);
        add(new JLabel("th allocation"));
    }

    public CallStackOptions getOptions() {
        return new CallStackOptions((Integer) rate.getValue());
    }

    public void setSettings(CallStackOptions options) {
        rate.setValue(options.getRate());
    }
}
