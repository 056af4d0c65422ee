/*
 * Shows a window's session settings as a modal dialog with one tab per page, each page kept in a
 * map under its own class so that callers can select or fetch a page by type. Pressing OK hides
 * the dialog and asks the window to refresh, and open packs and centers the dialog over its owner
 * before showing it.
 */
package com.zendeno.frontend.dialogs;

import com.zendeno.frontend.ProfilerWindow;
import com.zendeno.frontend.settings.session.RecordingSettingsPage;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * The session settings of a window, a page each; closing it applies them to the views.
 */
public class SettingsDialog extends JDialog {
    /**
     * Insertion order matches the tab order, and selectPage and getPage find a page only by its
     * exact class.
     */
    private final Map<Class<?>, JComponent> pages = new LinkedHashMap<>();
    private final JTabbedPane tabs = new JTabbedPane();

    public SettingsDialog(ProfilerWindow window) {
        super(window, "Session Settings", true);
        setName("settings");
        pages.put(RecordingSettingsPage.class, new RecordingSettingsPage());
        tabs.addTab("Recording", pages.get(RecordingSettingsPage.class));
        JButton ok = new JButton("OK");
        // The dialog is hidden rather than disposed, so its pages keep their values for the next
        // call to open.
        ok.addActionListener(e -> {
            setVisible(false);
            window.refresh();
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        add(tabs);
        add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(ok);
    }

    public void selectPage(Class<?> page) {
        tabs.setSelectedComponent(pages.get(page));
    }

    public <P> P getPage(Class<P> page) {
        return page.cast(pages.get(page));
    }

    public void open() {
        pack();
        setLocationRelativeTo(getOwner());
        setVisible(true);
    }
}
