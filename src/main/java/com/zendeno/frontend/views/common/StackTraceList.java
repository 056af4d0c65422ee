package com.zendeno.frontend.views.common;

import com.zendeno.frontend.ProfilerWindow;

import java.awt.Component;
import java.awt.Font;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.JScrollPane;

/**
 * A list of the frames of a call stack, innermost first, with the notes that come with it.
 */
public class StackTraceList extends JList<Object> {
    /**
     * The list is put into its own scroll pane here; since a component has one parent, add
     * getScrollPane rather than the list.
     */
    private final JScrollPane scrollPane = new JScrollPane(this);

    /**
     * @param window the window of the session whose call stacks the list shows
     */
    public StackTraceList(ProfilerWindow window) {
        setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus) {
                // The super call resets the icon and font to the list's own each time, so the
                // style below never builds on the previous row's.
                super.getListCellRendererComponent(list, value, index, selected, focus);
                // Every list element must be an Entry, or this cast throws.
                Entry entry = (Entry) value;
                // A null icon clears the icon left from the previous row, because the renderer
                // component is reused.
                setIcon(entry.icon);
                // a note on the stack stands out from its frames
                setFont(getFont().deriveFont(entry.frame ? Font.PLAIN : Font.ITALIC));
                return this;
            }
        });
    }

    public JScrollPane getScrollPane() {
        return scrollPane;
    }

    /**
     * A frame of the stack or a note on it.
     */
    public static class Entry {
        private final String text;
        private final Icon icon;
        private final boolean frame;

        public Entry(String text, Icon icon, boolean frame) {
            this.text = text;
            this.icon = icon;
            this.frame = frame;
        }

        /**
         * The default renderer shows this text.
         */
        public String toString() {
            return text;
        }
    }
}
