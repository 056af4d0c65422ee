/* Stands in for the IntelliJ platform's Application, as far as it holds the LafManager. */
package com.intellij.openapi.application;

import com.intellij.ide.ui.LafManager;

public class Application {
    private static LafManager lafManager;

    public static void setLafManager(LafManager manager) {
        lafManager = manager;
    }

    public static LafManager getLafManager() {
        return lafManager;
    }
}
