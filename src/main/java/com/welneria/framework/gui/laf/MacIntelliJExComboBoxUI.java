/*
 * Adapts the Mac IntelliJ combo box UI to a JIDE ExComboBox, routing popup, renderer, editor,
 * arrow button, sizing and editor setup through ExComboBoxSupport, mostly with the base UI's own
 * result as input. The ExComboBox field is filled by ExComboBoxSupport.install ahead of the base
 * installUI, since that base install invokes the factories that read the field. Property change
 * events reach this UI as a listener and are forwarded with the arrow button saved in
 * createArrowButton.
 */
package com.welneria.framework.gui.laf;

import com.intellij.ide.ui.laf.intellij.MacIntelliJComboBoxUI;
import com.jidesoft.combobox.ExComboBox;
import com.jidesoft.combobox.PopupPanel;
import com.jidesoft.plaf.ExComboBoxUI;
import com.jidesoft.plaf.basic.ExComboBoxFocusListener;
import com.jidesoft.plaf.basic.ExComboBoxPopup;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ComboBoxEditor;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.ListCellRenderer;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.ComboPopup;

public class MacIntelliJExComboBoxUI extends MacIntelliJComboBoxUI implements ExComboBoxUI, PropertyChangeListener {

    /**
     * Reassigned whenever createArrowButton runs and null until then; it is passed along with
     * every property event.
     */
    private JButton arrowButton;
    protected ExComboBox exComboBox;

    @SuppressWarnings("UnusedDeclaration")
    public static ComponentUI createUI(JComponent c) {
        return new MacIntelliJExComboBoxUI();
    }

    @Override
    public void installUI(JComponent c) {
        exComboBox = ExComboBoxSupport.install(c, this);
        super.installUI(c);
    }

    @Override
    public void uninstallUI(JComponent c) {
        // Called while exComboBox still holds the component, before the base UI uninstalls.
        ExComboBoxSupport.uninstall(exComboBox, this);
        super.uninstallUI(c);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        ExComboBoxSupport.handlePropertyChange(evt, arrowButton, exComboBox);
    }

    @Override
    protected JButton createArrowButton() {
        return arrowButton = ExComboBoxSupport.createArrowButton(exComboBox, comboBox, super.createArrowButton());
    }

    protected void selectNextPossibleValue() {
        // Falls back to the base next-value selection only if showPopupOnDownKey returns false.
        if (!ExComboBoxSupport.showPopupOnDownKey(exComboBox)) {
            super.selectNextPossibleValue();
        }
    }

    protected ComboPopup createPopup() {
        // A plain JComboBox keeps the base Mac IntelliJ popup.
        return exComboBox != null ? ExComboBoxSupport.createPopup(exComboBox) : super.createPopup();
    }

    @Override
    protected ListCellRenderer createRenderer() {
        return ExComboBoxSupport.createRenderer(super.createRenderer(), exComboBox);
    }

    @Override
    protected ComboBoxEditor createEditor() {
        return ExComboBoxSupport.createEditor(super.createEditor(), exComboBox);
    }

    public PopupPanel getPopupPanel() {
        return ((ExComboBoxPopup)popup).getPopupPanel();
    }

    @Override
    protected void configureEditor() {
        super.configureEditor();
        ExComboBoxSupport.configureEditor(editor);
    }

    @Override
    protected FocusListener createFocusListener() {
        // The ExComboBox listener wraps the base focus listener instead of replacing it.
        return new ExComboBoxFocusListener(exComboBox, super.createFocusListener());
    }

    @Override
    public Dimension getMinimumSize(JComponent c) {
        return ExComboBoxSupport.getMinimumSize(super.getMinimumSize(c), c);
    }

    @Override
    protected Insets getInsets() {
        return ExComboBoxSupport.getInsets(super.getInsets(), comboBox);
    }

}
