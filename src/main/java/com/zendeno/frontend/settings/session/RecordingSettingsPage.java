package com.zendeno.frontend.settings.session;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

/**
 * The recording settings of the session: how many probe events its views keep, the most recent.
 */
public class RecordingSettingsPage extends JPanel {
    /**
     * Default 100000, at least 1, step 1000. The cast in getMaxEvents holds since the values are
     * Integer.
     */
    private final JSpinner maxEvents = new JSpinner(new SpinnerNumberModel(100000, 1, Integer.MAX_VALUE, 1000));

    public RecordingSettingsPage() {
        super(new MigLayout("insets 10"));
        maxEvents.setName("maxEvents");
        add(new JLabel("Maximum number of recorded events:"));
        // A fixed width of 120 px, so large counts fit without the layout shifting.
        add(maxEvents, "w 120!");
    }

    public int getMaxEvents() {
        return (Integer) maxEvents.getValue();
    }
}
