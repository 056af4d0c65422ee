package com.zendeno.frontend.views.common.base;

import com.zendeno.frontend.ProfilerWindow;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * A panel of options that setActive(true) shows in a modal dialog of the window, closed with its
 * OK or Cancel button, or its Close button if it has no OK button.
 */
public abstract class OptionsPanelBase extends JPanel {
    private final ProfilerWindow window;
    private final String title;
    private JDialog dialog;

    protected OptionsPanelBase(ProfilerWindow window, String title) {
        super(new BorderLayout());
        this.window = window;
        this.title = title;
        // This runs from the constructor, before createContent and before any subclass field
        // initializer. An override therefore sees those fields at their default values.
        initialize();
        add(createContent());
    }

    protected void initialize() {
        setBorder(new EmptyBorder(10, 10, 10, 10));
    }

    protected abstract JComponent createContent();

    /** A width or height of -1 is the packed one, another negative one -n at least n. */
    protected abstract int getPreferredWidth();

    protected abstract int getPreferredHeight();

    protected abstract boolean hasOkButton();

    protected abstract String getHelpId();

    public ProfilerWindow getWindow() {
        return window;
    }

    public boolean isOpen() {
        // False before the first opening and after the dialog is closed.
        return dialog != null && dialog.isVisible();
    }

    /** Opens the panel's dialog, which blocks until it is closed, or closes it. */
    public void setActive(boolean active) {
        if (!active) {
            // Closing a panel that was never opened does nothing.
            if (dialog != null)
                dialog.dispose();
            return;
        }
        // A new modal dialog is made on each opening.
        dialog = new JDialog(window, title, true);
        dialog.setName(getClass().getSimpleName());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
        for (String name : hasOkButton() ? new String[] {"OK", "Cancel"} : new String[] {"Close"}) {
            JButton button = new JButton(name);
            button.setName(name);
            // Each button only closes the dialog.
            button.addActionListener(e -> dialog.dispose());
            buttons.add(button);
        }
        // A component has one parent, so this takes the panel out of any earlier dialog.
        dialog.add(this);
        dialog.add(buttons, BorderLayout.SOUTH);
        dialog.pack();
        // Packing first gives the fallback size. For example, a width of 400 gives 400, -1 keeps a
        // packed 350, and -500 with a packed 350 gives 500. A width of 0 gives 0.
        dialog.setSize(size(getPreferredWidth(), dialog.getWidth()), size(getPreferredHeight(), dialog.getHeight()));
        // The dialog is placed after it is sized, so it is centred with its final size.
        dialog.setLocationRelativeTo(window);
        // The dialog is modal, so this call blocks until a button or the window closes it.
        dialog.setVisible(true);
    }

    private static int size(int preferred, int packed) {
        return preferred >= 0 ? preferred : Math.max(packed, -preferred);
    }
}
