package com.zendeno.frontend.probeevents;

import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The notice that no virtual connection is open.
 */
public class NoLeaksPanel extends JPanel {
    public NoLeaksPanel() {
        // GridBagLayout with default constraints centers the single label.
        super(new GridBagLayout());
        add(new JLabel("There are no open virtual connections."));
    }
}
