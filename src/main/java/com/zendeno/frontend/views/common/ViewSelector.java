/*
 * Abstract panel that shows one toggle button per action from getActions, in a horizontal row. The
 * buttons share a ButtonGroup, so only one is selected at a time. Subclasses call init, which
 * builds the buttons, lays them out and then runs the onInit hook in that order. The first button
 * starts out selected. Calling select before init fails because the button list does not exist
 * yet.
 */
package com.zendeno.frontend.views.common;

import com.welneria.framework.gui.ComponentSizes;

import java.awt.Component;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

public abstract class ViewSelector extends JPanel {

    public static final String BUTTON_TEXT_KEY = "buttonText";

    private ButtonGroup group;
    /**
     * Toggle buttons in the same order as getActions; null until createButtons runs.
     */
    private List buttons;

    protected ViewSelector() {}

    protected abstract List getActions();
    protected abstract boolean isScreenMode();

    protected void init() {
        createButtons();
        layoutButtons();
        onInit();
    }

    public void select(Action action) {
        for (Iterator it = buttons.iterator(); it.hasNext();) {
            JToggleButton button = (JToggleButton) it.next();
            // Actions are compared by identity; an action no button uses leaves the selection
            // unchanged.
            if (button.getAction() == action) {
                button.setSelected(true);
                break;
            }
        }
    }

    protected void createButtons() {
        group = new ButtonGroup();
        final List actions = getActions();
        buttons = new ArrayList(actions.size());
        for (Iterator it = actions.iterator(); it.hasNext();) {
            Action action = (Action) it.next();
            JToggleButton button = createButton(action);
            // Only the first button created starts out selected.
            if (buttons.isEmpty()) button.setSelected(true);
            buttons.add(button);
        }
    }

    protected void layoutButtons() {
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        // Sizes are made equal before the buttons are added, so the row looks uniform.
        ComponentSizes.makeSameSize((Component[]) buttons.toArray(new Component[buttons.size()]));
        for (Iterator it = buttons.iterator(); it.hasNext();) {
            JToggleButton button = (JToggleButton) it.next();
            add(button);
        }
        // The trailing glue takes up extra width, so the buttons stay packed at the left.
        add(Box.createHorizontalGlue());
    }

    protected void onInit() {}

    private JToggleButton createButton(Action action) {
        JToggleButton button = new r(action, this);
        final String buttonText = (String) action.getValue(BUTTON_TEXT_KEY);
        // The BUTTON_TEXT_KEY value becomes the component name, not the label; without it no name
        // is set.
        if (buttonText != null) button.setName(buttonText);
        Insets margin = button.getMargin();
        if (margin == null) margin = new Insets(0, 0, 0, 0);
        // Only the horizontal margins are forced to 5 pixels; any existing top and bottom margins
        // are kept.
        margin.right = 5;
        margin.left = 5;
        button.setMargin(margin);
        group.add(button);
        return button;
    }

}
