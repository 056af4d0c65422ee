/*
 * Keeps one radio button for each liveness type given, all in one button group so that at most one
 * is selected. The first type given starts selected, and getType maps the selected button back to
 * its type.
 */
package com.zendeno.frontend.ui.view.liveness;

import com.zendeno.core.model.options.LivenessType;

import java.util.EnumMap;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JRadioButton;

/**
 * Radio buttons that choose the liveness of the recorded objects to show: live or garbage
 * collected.
 */
public class LivenessSelector {
    /**
     * Indexed by each type's ordinal, so the labels must follow the enum's declaration order.
     */
    private static final String[] LABELS = {"Live objects", "Garbage collected objects", "Live and garbage collected objects"};

    /**
     * An EnumMap iterates in ordinal order, so addTo places the buttons in that order whatever
     * order the constructor received.
     */
    private final Map<LivenessType, JRadioButton> buttons = new EnumMap<>(LivenessType.class);

    public LivenessSelector() {
        this(LivenessType.LIVE, LivenessType.GCED);
    }

    protected LivenessSelector(LivenessType... types) {
        ButtonGroup group = new ButtonGroup();
        for (LivenessType type : types) {
            JRadioButton button = new JRadioButton(LABELS[type.ordinal()]);
            group.add(button);
            buttons.put(type, button);
        }
        setType(types[0]);
    }

    /** Adds the buttons to a MigLayout panel, one a row. */
    public void addTo(JComponent panel) {
        for (JRadioButton button : buttons.values())
            panel.add(button, "wrap");
    }

    public void setType(LivenessType type) {
        buttons.get(type).setSelected(true);
    }

    public LivenessType getType() {
        for (Map.Entry<LivenessType, JRadioButton> entry : buttons.entrySet())
            if (entry.getValue().isSelected())
                return entry.getKey();
        // Returns null only when no button is selected.
        return null;
    }
}
