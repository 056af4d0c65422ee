package com.zendeno.frontend.ui.base;

import com.welneria.framework.gui.OwnerFrame;

/**
 * What hosts a view: the window it is shown in.
 */
public interface ViewHost {
    OwnerFrame getWindow();
}
