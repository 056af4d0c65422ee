/*
 * Static helpers that a combo box UI delegate can call to adapt JIDE ExComboBox components.
 * Minimum size and insets shrink when the box sits inside a JTable. Editors, renderers and popups
 * are built from a class name registered in UIManager defaults under the combo box's class IDs,
 * with an Ex* wrapper as the fallback. install and uninstall add and remove a property change
 * listener, and handlePropertyChange keeps the arrow button's visibility in step with the
 * "buttonVisible" property.
 */
package com.welneria.framework.gui.laf;

import com.intellij.util.ui.JBUI;
import com.jidesoft.combobox.ExComboBox;
import com.jidesoft.plaf.basic.ExComboBoxEditor;
import com.jidesoft.plaf.basic.ExComboBoxPopup;
import com.jidesoft.plaf.basic.ExComboBoxRenderer;
import com.jidesoft.utils.ReflectionUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.ComboBoxEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.basic.ComboPopup;

@SuppressWarnings("unused")
public class ExComboBoxSupport {

    /**
     * Mutates and returns the given Dimension. When the component has a JTable anywhere among its
     * ancestors, the height becomes 15; otherwise the size is returned untouched.
     */
    public static Dimension getMinimumSize(Dimension size, JComponent comboBox) {
        if (isInTable(comboBox)) {
            size.height = 15;
        }
        return size;
    }

    /**
     * Inside a table the argument is not modified; a new empty Insets object is returned in its
     * place. Outside a table the argument is returned as is.
     */
    public static Insets getInsets(Insets result, JComponent comboBox) {
        if (isInTable(comboBox)) {
            result = JBUI.emptyInsets();
        }
        return result;
    }

    /**
     * Checks every ancestor, not just the direct parent, so a combo box nested in panels inside a
     * table cell also counts.
     */
    private static boolean isInTable(JComponent comboBox) {
        return SwingUtilities.getAncestorOfClass(JTable.class, comboBox) != null;
    }

    /**
     * Removes each focus listener whose class name contains "BasicComboBoxUI", which also matches
     * that class's inner classes because their names start with the outer name. Listeners of any
     * other class stay attached.
     */
    public static void configureEditor(Component comboBox) {
        for (FocusListener fl : comboBox.getFocusListeners()) {
            if (fl.getClass().getName().contains("BasicComboBoxUI")) {
                comboBox.removeFocusListener(fl);
            }
        }
    }

    private static ComboBoxEditor createCustomEditor(ComboBoxEditor currentEditor, ExComboBox comboBox) {
        // The UIManager entry must be a class name String. That class needs a constructor taking
        // (ComboBoxEditor, ExComboBox). If the entry is not a String or the instance is not a
        // ComboBoxEditor, the method returns null and the caller falls back.
        Object customEditorClass = UIManager.getDefaults().get(comboBox.getUIComboBoxEditorClassID());
        if (customEditorClass instanceof String) {
            Object customEditor = ReflectionUtils.createInstance((String)customEditorClass, new Class[]{ComboBoxEditor.class, ExComboBox.class}, new Object[]{currentEditor, comboBox});
            if (customEditor instanceof ComboBoxEditor) {
                return (ComboBoxEditor) customEditor;
            }
        }
        return null;
    }

    /**
     * A configured custom editor wins. Otherwise an ExComboBoxEditor wraps the current editor; a
     * plain combo box keeps it.
     */
    static ComboBoxEditor createEditor(ComboBoxEditor currentEditor, ExComboBox comboBox) {
        // With a null comboBox the current editor itself becomes the candidate. It is returned
        // unchanged unless it is also null, in which case an ExComboBoxEditor(null, null) is
        // built.
        ComboBoxEditor customEditor = comboBox != null ? createCustomEditor(currentEditor, comboBox) : currentEditor;
        if (customEditor != null) {
            return customEditor;
        }
        return new ExComboBoxEditor(currentEditor, comboBox);
    }

    private static ListCellRenderer createCustomRenderer(ListCellRenderer currentRenderer, ExComboBox comboBox) {
        // Same lookup as the editor case, using the renderer class ID and a constructor taking
        // (ListCellRenderer, ExComboBox). A missing or wrong-typed entry yields null.
        Object customRendererClass = UIManager.getDefaults().get(comboBox.getUIComboBoxRendererClassID());
        if (customRendererClass instanceof String) {
            Object customRenderer = ReflectionUtils.createInstance((String)customRendererClass, new Class[]{ListCellRenderer.class, ExComboBox.class}, new Object[]{currentRenderer, comboBox});
            if (customRenderer instanceof ListCellRenderer) {
                return (ListCellRenderer) customRenderer;
            }
        }
        return null;
    }

    public static ListCellRenderer createRenderer(ListCellRenderer currentRenderer, ExComboBox comboBox) {
        // A null comboBox returns currentRenderer unless that is null too. A non-null box without
        // a registered custom renderer gets an ExComboBoxRenderer wrapping currentRenderer.
        ListCellRenderer customRenderer = comboBox != null ? createCustomRenderer(currentRenderer, comboBox) : currentRenderer;
        if (customRenderer != null) {
            return customRenderer;
        }
        return new ExComboBoxRenderer(currentRenderer, comboBox);
    }

    private static ComboPopup createCustomPopup(ExComboBox comboBox) {
        // The registered popup class needs a constructor taking a single JComboBox. The result
        // must implement ComboPopup, otherwise null is returned.
        Object customPopupClass = UIManager.getDefaults().get(comboBox.getUIComboBoxPopupClassID());
        if (customPopupClass instanceof String) {
            Object customPopup = ReflectionUtils.createInstance((String)customPopupClass, new Class[]{JComboBox.class}, new Object[]{comboBox});
            if (customPopup instanceof ComboPopup) {
                return (ComboPopup) customPopup;
            }
        }
        return null;
    }

    static ComboPopup createPopup(ExComboBox comboBox) {
        // Unlike the editor and renderer factories there is no null guard here, so comboBox must
        // be non-null; createCustomPopup calls a method on it.
        ComboPopup customPopup = createCustomPopup(comboBox);
        if (customPopup != null) {
            return customPopup;
        }
        return new ExComboBoxPopup(comboBox);
    }

    public static boolean showPopupOnDownKey(ExComboBox comboBox) {
        // Opens the popup only for a non-null box whose down-key behavior equals 1 or whose model
        // size test passes. The boolean tells the caller whether the popup was opened.
        if (comboBox != null && (comboBox.getDownKeyBehavior() == 1 || comboBox.getModel().getSize() < 0)) {
            comboBox.showPopup();
            return true;
        }
        return false;
    }

    public static JButton createArrowButton(ExComboBox exComboBox, JComboBox comboBox, JButton button) {
        // A JButton supplied by the ExComboBox replaces the default button, with its visibility
        // taken from isButtonVisible. A null exComboBox, or a button component that is not a
        // JButton, falls through to the default button.
        if (exComboBox != null) {
            AbstractButton component = exComboBox.createButtonComponent();
            if (component instanceof JButton) {
                component.setVisible(exComboBox.isButtonVisible());
                return (JButton) component;
            }
        }
        // The default button's "doNotCancelPopup" client property is copied onto the combo box.
        // The button is hidden for a plain JComboBox, and for an ExComboBox whose button is not
        // visible.
        comboBox.putClientProperty("doNotCancelPopup", button.getClientProperty("doNotCancelPopup"));
        button.setVisible(exComboBox != null && exComboBox.isButtonVisible());
        return button;
    }

    public static void handlePropertyChange(PropertyChangeEvent evt, JButton arrowButton, ExComboBox exComboBox) {
        // Only "buttonVisible" events are handled. For those, exComboBox and arrowButton must be
        // non-null.
        if ("buttonVisible".equals(evt.getPropertyName())) {
            arrowButton.setVisible(exComboBox.isButtonVisible());
        }
    }

    public static void uninstall(ExComboBox exComboBox, PropertyChangeListener listener) {
        // Null-tolerant counterpart of install, so its return value can be passed straight back
        // here.
        if (exComboBox != null) {
            exComboBox.removePropertyChangeListener(listener);
        }
    }

    /**
     * The returned ExComboBox is what uninstall needs later. Other components give null,
     * which uninstall accepts.
     */
    public static ExComboBox install(JComponent box, PropertyChangeListener listener) {
        if (box instanceof ExComboBox) {
            ExComboBox exComboBox = (ExComboBox) box;
            exComboBox.addPropertyChangeListener(listener);
            return exComboBox;
        }
        return null;
    }
}
