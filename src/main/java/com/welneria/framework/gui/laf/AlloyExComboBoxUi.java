/*
 * Makes the Alloy combo box UI serve as the UI of a JIDE ExComboBox. installUI records the
 * component when it is an ExComboBox, and it does so before the base installUI runs the factory
 * methods below, so those methods can build ExComboBox parts. For the popup, the renderer and the
 * editor, a class name registered in UIManager under the ExComboBox's class ID is tried first
 * through reflection, and a stock JIDE ExComboBox class is the fallback. The renderer and editor
 * wrap the ones the Alloy base creates, and the focus listener wraps the base listener.
 */
package com.welneria.framework.gui.laf;

import com.incors.plaf.alloy.AlloyComboBoxUI;
import com.jidesoft.combobox.ExComboBox;
import com.jidesoft.combobox.PopupPanel;
import com.jidesoft.plaf.ExComboBoxUI;
import com.jidesoft.plaf.basic.ExComboBoxEditor;
import com.jidesoft.plaf.basic.ExComboBoxFocusListener;
import com.jidesoft.plaf.basic.ExComboBoxPopup;
import com.jidesoft.plaf.basic.ExComboBoxRenderer;
import com.jidesoft.utils.ReflectionUtils;

import java.awt.event.FocusListener;

import javax.swing.AbstractButton;
import javax.swing.ComboBoxEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.ComboPopup;

public class AlloyExComboBoxUi extends AlloyComboBoxUI implements ExComboBoxUI {

    // this is the effective ExComboBox associated to this UI.
    private ExComboBox _exComboBox;

    @SuppressWarnings("unused")
    public static ComponentUI createUI(JComponent c) {
        return new AlloyExComboBoxUi();
    }

    @Override
    public void installUI(JComponent c) {
        if (c instanceof ExComboBox) {
            _exComboBox = (ExComboBox) c;
        }
        // Must come after the field is set, because the base installUI calls createPopup,
        // createArrowButton and the other factories.
        super.installUI(c);
    }

    @Override
    protected JButton createArrowButton() {
        // The ExComboBox's button is used only when it is a JButton, since this method must return
        // one; any other result falls through to the default Alloy button.
        if (_exComboBox != null) {
            AbstractButton button = _exComboBox.createButtonComponent();
            if (button instanceof JButton) {
                return (JButton) button;
            }
        }
        JButton button = super.createArrowButton();
        // Only on this default path, the combo box is given the same "doNotCancelPopup" client
        // property value that the default arrow button carries.
        comboBox.putClientProperty("doNotCancelPopup", button.getClientProperty("doNotCancelPopup"));
        return button;
    }

    private ComboPopup createCustomPopup() {
        // The defaults entry must be a String naming a class with a constructor taking a
        // JComboBox. A missing entry, a non-String entry, or an instance that is not a ComboPopup
        // yields null, and createPopup then falls back.
        Object classObject = UIManager.getDefaults().get(_exComboBox.getUIComboBoxPopupClassID());
        if (classObject instanceof String) {
            Object popup = ReflectionUtils.createInstance((String) classObject, new Class[]{JComboBox.class}, new Object[]{_exComboBox});
            if (popup instanceof ComboPopup) {
                return (ComboPopup) popup;
            }
        }
        return null;
    }

    private ListCellRenderer createCustomRenderer(ListCellRenderer delegate) {
        Object classObject = UIManager.getDefaults().get(_exComboBox.getUIComboBoxRendererClassID());
        if (classObject instanceof String) {
            // The custom class needs a (ListCellRenderer, ExComboBox) constructor, and the base
            // renderer is passed in as its delegate.
            Object rederer = ReflectionUtils.createInstance((String) classObject, new Class[]{ListCellRenderer.class, ExComboBox.class}, new Object[]{delegate, _exComboBox});
            if (rederer instanceof ListCellRenderer) {
                return (ListCellRenderer) rederer;
            }
        }
        return null;
    }

    private ComboBoxEditor createCustomEditor(ComboBoxEditor delegate) {
        Object classObject = UIManager.getDefaults().get(_exComboBox.getUIComboBoxEditorClassID());
        if (classObject instanceof String) {
            Object editor = ReflectionUtils.createInstance((String) classObject, new Class[]{ComboBoxEditor.class, ExComboBox.class}, new Object[]{delegate, _exComboBox});
            if (editor instanceof ComboBoxEditor) {
                return (ComboBoxEditor) editor;
            }
        }
        return null;
    }

    protected ComboPopup createPopup() {
        // With an ExComboBox the registered popup class is tried, otherwise the base popup is
        // used; a null from either path leads to ExComboBoxPopup.
        ComboPopup popup = _exComboBox != null ? createCustomPopup() : super.createPopup();
        if (popup != null) {
            return popup;
        }
        else {
            return new ExComboBoxPopup(_exComboBox);
        }
    }

    @Override
    protected ListCellRenderer createRenderer() {
        // The base renderer is built first so that either the custom class or ExComboBoxRenderer
        // can wrap it.
        ListCellRenderer renderer = super.createRenderer();
        ListCellRenderer customRender = _exComboBox != null ? createCustomRenderer(renderer) : renderer;
        if (customRender != null) {
            return customRender;
        }
        else {
            return new ExComboBoxRenderer(renderer, _exComboBox);
        }
    }

    @Override
    protected ComboBoxEditor createEditor() {
        // The base editor is built first so that either the custom class or ExComboBoxEditor can
        // wrap it.
        ComboBoxEditor editor = super.createEditor();
        ComboBoxEditor customEditor = _exComboBox != null ? createCustomEditor(editor) : editor;
        if (customEditor != null) {
            return customEditor;
        }
        else {
            return new ExComboBoxEditor(editor, _exComboBox);
        }
    }

    public PopupPanel getPopupPanel() {
        // Casts the popup field, which holds what createPopup returned, to reach its PopupPanel.
        return ((ExComboBoxPopup) popup).getPopupPanel();
    }

    @Override
    protected void selectNextPossibleValue() {
        // down key behavior 1 shows the popup instead of selecting the next value
        if (_exComboBox != null && (_exComboBox.getDownKeyBehavior() == 1 || _exComboBox.getModel().getSize() < 0)) {
            _exComboBox.showPopup();
        }
        else {
            super.selectNextPossibleValue();
        }
    }

    @Override
    public void configureEditor() {
        super.configureEditor();
        for (FocusListener listener : editor.getFocusListeners()) {
            // Matching on the class name also catches inner classes such as
            // BasicComboBoxUI$Handler. Only the editor's listeners are removed, and this runs
            // after super.configureEditor has added them.
            if (listener.getClass().getName().contains("BasicComboBoxUI")) {
                editor.removeFocusListener(listener);
            }
        }
    }

    @Override
    protected FocusListener createFocusListener() {
        // The base focus listener is wrapped rather than replaced, and it is handed the
        // ExComboBox, which is null for a plain JComboBox.
        return new ExComboBoxFocusListener(_exComboBox, super.createFocusListener());
    }

}
