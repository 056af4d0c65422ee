package com.welneria.framework.gui;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

/**
 * A label that looks like a link and tells its listener when it is clicked.
 */
public class LinkLabel extends JLabel {
    public LinkLabel(String text, ActionListener listener) {
        // text is inserted into HTML without escaping; the empty href only gives the link style.
        super("<html><a href=\"\">" + text + "</a></html>");
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // The command is the plain text, without the HTML around it.
                listener.actionPerformed(new ActionEvent(LinkLabel.this, ActionEvent.ACTION_PERFORMED, text));
            }
        });
    }
}
