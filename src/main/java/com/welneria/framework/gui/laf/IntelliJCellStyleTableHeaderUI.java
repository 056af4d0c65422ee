/*
 * Table header UI on the Darcula base that hands painting, preferred size and mouse handling to a
 * TableHeaderUIDelegate. installDefaults creates the delegate, either from a class named in
 * UIManager under the header's delegate class ID when the header is a CellStyleTableHeader, or
 * from createBasicDelegate otherwise; uninstallDefaults releases the delegate's listeners and
 * drops it. Painting draws the Darcula background, and the delegate draws cells only when it is a
 * BasicCellStyleTableHeaderUIDelegate. A mouse handler forwards events to the delegate while the
 * header is enabled, and a rollover column index is tracked for the base repaint hook.
 */
package com.welneria.framework.gui.laf;

import com.intellij.ide.ui.laf.darcula.DarculaTableHeaderUI;
import com.jidesoft.grid.CellStyleTableHeader;
import com.jidesoft.plaf.DelegateTableHeaderUI;
import com.jidesoft.plaf.TableHeaderUIDelegate;
import com.jidesoft.plaf.basic.BasicCellStyleTableHeaderUIDelegate;
import com.jidesoft.utils.ReflectionUtils;
import com.jidesoft.utils.SystemInfo;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseEvent;

import javax.swing.CellRendererPane;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.event.MouseInputListener;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTableHeaderUI;
import javax.swing.table.JTableHeader;

/**
 * This TableHeaderUI is a customized version of DarculaTableHeaderUI that uses a delegate to paint cells.
 */
public class IntelliJCellStyleTableHeaderUI extends DarculaTableHeaderUI implements DelegateTableHeaderUI {

    /**
     * The delegate for painting headers.
     *
     * @see #createDelegate()
     */
    protected TableHeaderUIDelegate delegate;

    @SuppressWarnings("UnusedDeclaration")
    public static ComponentUI createUI(JComponent h) {
        return new IntelliJCellStyleTableHeaderUI();
    }

    @Override
    protected void installDefaults()  {
        // Created before the base defaults and before the base installUI adds listeners, so the
        // mouse handler finds it in place.
        delegate = createDelegate();
        super.installDefaults();
    }

    @Override
    protected void uninstallDefaults() {
        super.uninstallDefaults();
        // Listeners are released before the reference is cleared; this relies on the delegate set
        // by installDefaults being non-null.
        delegate.uninstallAllListeners();
        delegate = null;
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        paintBackground(g, c);
        // Any other delegate type gets only the background painted here.
        if(delegate instanceof BasicCellStyleTableHeaderUIDelegate) {
            ((BasicCellStyleTableHeaderUIDelegate)delegate).paint(g, c);
        }
    }

    @Override
    public Dimension getPreferredSize(JComponent c) {
        // Any other delegate type falls back to the Darcula preferred size.
        return delegate instanceof BasicCellStyleTableHeaderUIDelegate ? ((BasicCellStyleTableHeaderUIDelegate) delegate).getPreferredSize(c) : super.getPreferredSize(c);
    }

    private TableHeaderUIDelegate createDelegateFromDefaults() {
        if (!(header instanceof CellStyleTableHeader)) {
            return null;
        }
        // The base installUI has already set header and rendererPane when installDefaults reaches
        // here. The entry must be a String naming a class with a (JTableHeader, CellRendererPane)
        // constructor; anything else yields null, and createDelegate then falls back.
        Object classObject = UIManager.getDefaults().get(((CellStyleTableHeader) header).getUIDelegateClassID());
        if (classObject instanceof String) {
            Object delegate = ReflectionUtils.createInstance((String) classObject, new Class[] {JTableHeader.class, CellRendererPane.class}, new Object[] {header, rendererPane});
            if (delegate instanceof TableHeaderUIDelegate) {
                return (TableHeaderUIDelegate) delegate;
            }
        }

        return null;
    }

    /**
     * Creates the TableHeaderUIDelegate object.
     * Look for <code>createBasicDelegate</code> if you write a delegate class.
     * <p/>
     * If the UI defaults name a delegate class for the header, an instance of that class
     * is returned, otherwise the delegate from <code>createBasicDelegate</code>.
     *
     * @return a new instance of the appropriate TableHeaderUIDelegate.
     * @see #createBasicDelegate()
     */
    protected TableHeaderUIDelegate createDelegate() {
        TableHeaderUIDelegate delegate = createDelegateFromDefaults();
        if (delegate != null)
            return delegate;
        return createBasicDelegate();
    }

    /**
     * The basic implementation. You can return your own delegate.
     *
     * @see #createDelegate()
     */
    protected TableHeaderUIDelegate createBasicDelegate() {
        return new BasicCellStyleTableHeaderUIDelegate(header, rendererPane);
    }

    public TableHeaderUIDelegate getHeaderUIDelegate() {
        return delegate;
    }

    /**
     * -1 means that no column is under the mouse.
     */
    private int rolloverColumn = -1;

    public int getRolloverColumn() {
        return rolloverColumn;
    }

    public void setRolloverColumn(int rolloverColumn) {
        // An unchanged value does nothing. For example, moving from column 2 to column 3 calls
        // rolloverColumnUpdated(2, 3), and setting 3 again does nothing.
        if (this.rolloverColumn != rolloverColumn) {
            int old = this.rolloverColumn;
            this.rolloverColumn = rolloverColumn;
            // rolloverColumnUpdated exists in BasicTableHeaderUI only from Java 6 on, hence the
            // guard.
            if (SystemInfo.isJdk6Above()) {
                rolloverColumnUpdated(old, rolloverColumn);
            }
        }
    }

    protected MouseInputListener createMouseInputListener() {
        // The base installListeners installs this handler in place of its standard one.
        return new DelegatingMouseHandler();
    }

    /**
     * Each event goes to the base handler and also to the delegate, the latter only when a
     * delegate exists and the header is enabled. Click, move, enter and exit reach the delegate
     * after the base handler.
     */
    public class DelegatingMouseHandler extends BasicTableHeaderUI.MouseInputHandler {
        @Override
        public void mouseClicked(MouseEvent e) {
            super.mouseClicked(e);
            if (delegate != null && header.isEnabled()) {
                delegate.mouseClicked(e);
            }
        }

        @Override
        public void mousePressed(MouseEvent e) {
            // The delegate sees the press before the base handler starts its resize or drag.
            if (delegate != null && header.isEnabled()) {
                delegate.mousePressed(e);
            }
            super.mousePressed(e);
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            super.mouseMoved(e);
            if (delegate != null && header.isEnabled()) {
                delegate.mouseMoved(e);
            }
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            // The delegate sees the drag before the base handler does its column dragging
            // or resizing.
            if (delegate != null && header.isEnabled()) {
                delegate.mouseDragged(e);
            }
            super.mouseDragged(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            // The delegate sees the release before the base handler finishes any column drag or
            // resize.
            if (delegate != null && header.isEnabled()) {
                delegate.mouseReleased(e);
            }
            super.mouseReleased(e);
        }

        @Override
        public void mouseEntered(MouseEvent e) {
            super.mouseEntered(e);
            if (delegate != null && header.isEnabled()) {
                delegate.mouseEntered(e);
            }
        }

        @Override
        public void mouseExited(MouseEvent e) {
            super.mouseExited(e);
            if (delegate != null && header.isEnabled()) {
                delegate.mouseExited(e);
            }
        }
    }
}
