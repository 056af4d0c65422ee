package com.zendeno.frontend;

import com.zendeno.shared.notices.NoticeKey;

import java.awt.Component;
import java.util.EnumSet;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;

/**
 * Loads the icons of the profiler's views (loadIcon, as the framework does).
 */
public class IconLoader extends com.welneria.framework.gui.IconLoader {
    /**
     * Both fields load through loadIcon; load is only another name for it.
     */
    public static final Icon LOGARITHMIC_INVOCATIONS = load("logarithmic_invocations_16.png");
    public static final Icon removeAllButSelectedIcon = loadIcon("remove_all_but_selected_16.png");
    /**
     * Kept for the lifetime of the JVM only. Nothing saves it, so each run shows every notice
     * again.
     */
    private static final Set<NoticeKey> TURNED_OFF = EnumSet.noneOf(NoticeKey.class);

    public static Icon load(String name) {
        return loadIcon(name);
    }

    /**
     * Shows a notice (type as JOptionPane's message types) unless the user has turned it off in
     * this run, which the dialog offers.
     */
    public static void showDialog(Component parent, String title, String message, int type, NoticeKey key) {
        // The key must not be null if the box can be ticked, because EnumSet.add rejects null.
        if (TURNED_OFF.contains(key))
            return;
        JCheckBox off = new JCheckBox("Do not show this message again");
        // Blocks until the user closes the dialog, so the check box is read after the user's
        // choice.
        JOptionPane.showMessageDialog(parent, new Object[] {message, off}, title, type);
        if (off.isSelected())
            TURNED_OFF.add(key);
    }
}
