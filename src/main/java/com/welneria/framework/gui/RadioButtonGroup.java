/*
 * Keeps one button per value in insertion order and puts them all in one ButtonGroup, so selecting
 * one deselects the rest; lookups either way walk the map.
 */
package com.welneria.framework.gui;

import java.awt.event.ActionListener;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

/**
 * Radio buttons for values, labelled by the values; the first one is selected at the start.
 */
public class RadioButtonGroup<T> {
    private final Map<T, JRadioButton> buttons = new LinkedHashMap<>();
    private final ButtonGroup group = new ButtonGroup();

    public RadioButtonGroup(T[] values) {
        for (T value : values) {
            // Only the first button starts selected, since the map is still empty then; a repeated
            // value replaces its button in the map, though both buttons stay in the group.
            JRadioButton button = new JRadioButton(value.toString(), buttons.isEmpty());
            buttons.put(value, button);
            group.add(button);
        }
    }

    public JRadioButton getButton(T value) {
        return buttons.get(value);
    }

    public List<JRadioButton> getButtons() {
        return List.copyOf(buttons.values());
    }

    public T getValue(JRadioButton button) {
        // Compares by identity, so a button not made by this group gives null.
        for (Map.Entry<T, JRadioButton> entry : buttons.entrySet()) {
            if (entry.getValue() == button)
                return entry.getKey();
        }
        return null;
    }

    public JRadioButton getSelectedButton() {
        // With no button selected the value is null, and looking up null gives null.
        return getButton(getSelectedValue());
    }

    public T getSelectedValue() {
        for (Map.Entry<T, JRadioButton> entry : buttons.entrySet()) {
            if (entry.getValue().isSelected())
                return entry.getKey();
        }
        return null;
    }

    public void setSelectedValue(T value) {
        getButton(value).setSelected(true);
    }

    /**
     * The listener hears of clicks on each of the buttons.
     */
    public void addActionListener(ActionListener listener) {
        for (JRadioButton button : buttons.values())
            button.addActionListener(listener);
    }
}
