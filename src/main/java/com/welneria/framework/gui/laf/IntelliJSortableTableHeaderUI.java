/*
 * Same as the cell style header UI, except that its fallback delegate is a
 * BasicSortableTableHeaderUIDelegate.
 */
package com.welneria.framework.gui.laf;

import com.jidesoft.plaf.TableHeaderUIDelegate;
import com.jidesoft.plaf.basic.BasicSortableTableHeaderUIDelegate;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

/**
 * This TableHeaderUI extends IntelliJCellStyleTableHeaderUI and uses a BasicSortableTableHeaderUIDelegate by default.
 */
public class IntelliJSortableTableHeaderUI extends IntelliJCellStyleTableHeaderUI {

    @SuppressWarnings("UnusedDeclaration")
    public static ComponentUI createUI(JComponent h) {
        return new IntelliJSortableTableHeaderUI();
    }

    /**
     * A delegate class named in the UI defaults still takes precedence, since createDelegate tries
     * that before calling this.
     */
    @Override
    protected TableHeaderUIDelegate createBasicDelegate() {
        return new BasicSortableTableHeaderUIDelegate(header, rendererPane);
    }
}
