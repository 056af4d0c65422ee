package com.zendeno.frontend.ui.views.notice;

import java.awt.Component;
import java.awt.GridBagLayout;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * The notice that a view shows while nothing is recorded for it: "Press [the record button] to
 * record ...". W is the type of the view's window.
 */
public class RecordNoticePanel<W> extends JPanel {
    public RecordNoticePanel(Component view, Action recordAction, String prefix, String suffix) {
        // GridBagLayout with one child and no constraints keeps the line centred in the panel at
        // any size.
        super(new GridBagLayout());
        JPanel line = new JPanel(new MigLayout("insets 0"));
        line.add(new JLabel(prefix));
        // The button takes its text, icon and enabled state from the action and follows its later
        // changes.
        JButton button = new JButton(recordAction);
        button.setName("record");
        line.add(button);
        line.add(new JLabel(suffix));
        add(line);
    }
}
