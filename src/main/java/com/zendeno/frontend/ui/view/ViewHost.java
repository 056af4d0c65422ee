package com.zendeno.frontend.ui.view;

import javax.swing.JComponent;

/**
 * Hosts a view: the window that the view belongs to and the view itself.
 */
public interface ViewHost<W> {
    /**
     * Generic, so hosts of different window types share this interface.
     */
    W getWindow();

    JComponent getView();
}
