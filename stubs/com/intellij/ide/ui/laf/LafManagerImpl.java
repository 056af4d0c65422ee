/* Stands in for the IntelliJ platform's LafManagerImpl: installs a look and feel by class name, on FlatLaf. */
package com.intellij.ide.ui.laf;

import com.formdev.flatlaf.FlatLaf;
import com.intellij.ide.ui.LafManager;

import javax.swing.UIManager;

public class LafManagerImpl extends LafManager {
    private LafManagerImpl() {
    }

    @Override
    public void setCurrentLookAndFeel(UIManager.LookAndFeelInfo lookAndFeelInfo) {
        try {
            UIManager.setLookAndFeel(lookAndFeelInfo.getClassName());
        } catch (Exception e) {
            throw new IllegalStateException("cannot install " + lookAndFeelInfo.getClassName(), e);
        }
    }

    /** Updates the components of all windows to the current look and feel. */
    public void updateUI() {
        FlatLaf.updateUI();
    }
}
