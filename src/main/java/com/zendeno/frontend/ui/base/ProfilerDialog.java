package com.zendeno.frontend.ui.base;

import com.zendeno.frontend.ProfilerWindow;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * A modal dialog of the window with OK and Cancel; subclasses give its content and size, and call
 * initDialog when they are ready.
 */
public abstract class ProfilerDialog extends JDialog {
    /**
     * Set only by OK and reset by each showDialog. Cancel or closing the window leaves it false.
     */
    private boolean accepted;

    protected ProfilerDialog(ProfilerWindow window) {
        // Modal, so setVisible in showDialog blocks until the dialog is closed.
        super(window, true);
    }

    protected abstract JComponent createContent();

    protected abstract String getDialogTitle();

    protected abstract int getDialogWidth();

    /**
     * -1 for the height that the content needs at the dialog's width.
     */
    protected abstract int getDialogHeight();

    protected void initDialog() {
        setTitle(getDialogTitle());
        JButton ok = new JButton("OK");
        JButton cancel = new JButton("Cancel");
        ok.addActionListener(e -> {
            // Set before dispose, since showDialog returns as soon as the dialog closes.
            accepted = true;
            dispose();
        });
        cancel.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
        panel.add(createContent());
        panel.add(buttons, BorderLayout.SOUTH);
        setContentPane(panel);
        getRootPane().setDefaultButton(ok);
        // Lays the content out at its preferred sizes before the width is fixed.
        pack();
        // text that wraps is measured again at the dialog's width
        setSize(getDialogWidth(), getHeight());
        // Validated at the fixed width so the preferred height reflects the wrapped text.
        validate();
        // -1 takes the height that the content prefers at this width. Any other value is used as
        // given.
        setSize(getDialogWidth(), getDialogHeight() == -1 ? getPreferredSize().height : getDialogHeight());
    }

    /**
     * Shows the dialog until it is closed.
     *
     * @return whether OK was pressed
     */
    public boolean showDialog() {
        accepted = false;
        setLocationRelativeTo(getOwner());
        setVisible(true);
        return accepted;
    }
}
