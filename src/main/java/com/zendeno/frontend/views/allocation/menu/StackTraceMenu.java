/*
 * An action that, each time it runs, asks its provider for a new data source and copies the text
 * of that source's settings to the system clipboard.
 */
package com.zendeno.frontend.views.allocation.menu;

import com.zendeno.frontend.views.allocation.ViewDataSourceProvider;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Copies the selection of a view, as its data source provides it, as text.
 */
public class StackTraceMenu extends AbstractAction {
    private final ViewDataSourceProvider provider;

    public StackTraceMenu(ViewDataSourceProvider provider) {
        super("Copy Selection");
        this.provider = provider;
        putValue(SHORT_DESCRIPTION, "Copy the selected entry to the clipboard");
    }

    public void actionPerformed(ActionEvent e) {
        // Null settings copy nothing and leave the clipboard as it was; otherwise the text is the
        // settings' toString, set with no clipboard owner.
        Object selection = provider.createDataSource().getSettings();
        if (selection != null)
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(selection.toString()), null);
    }
}
