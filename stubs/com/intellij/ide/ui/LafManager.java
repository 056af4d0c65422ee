/* Stands in for the IntelliJ platform's LafManager: the manager that the Application holds. */
package com.intellij.ide.ui;

import com.intellij.openapi.application.Application;

import javax.swing.UIManager;

public abstract class LafManager {
    public static LafManager getInstance() {
        return Application.getLafManager();
    }

    public abstract void setCurrentLookAndFeel(UIManager.LookAndFeelInfo lookAndFeelInfo);
}
