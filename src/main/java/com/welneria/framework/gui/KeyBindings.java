package com.welneria.framework.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * Binds keys to listeners.
 */
public class KeyBindings {
    /**
     * @param condition one of JComponent's WHEN_ conditions
     * @param source the source of the events that the listener gets
     */
    public static void registerAction(int condition, JComponent component, Object source, ActionListener listener,
                                      int keyCode, int modifiers) {
        KeyStroke key = KeyStroke.getKeyStroke(keyCode, modifiers);
        // The key stroke itself is the action key that links the input map entry to the action map
        // entry; registering the same key again on the component replaces the earlier action.
        component.getInputMap(condition).put(key, key);
        component.getActionMap().put(key, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // Passed on with the given source in place of the component, keeping the id,
                // command and modifiers.
                listener.actionPerformed(new ActionEvent(source, e.getID(), e.getActionCommand(), e.getModifiers()));
            }
        });
    }
}
