/* Stands in for the IntelliJ light look and feel, a DarculaLaf with FlatLaf's IntelliJ theme. */
package com.intellij.ide.ui.laf;

import com.formdev.flatlaf.FlatIntelliJLaf;
import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.FlatLightLaf;
import com.intellij.ide.ui.laf.darcula.DarculaLaf;

import java.util.List;

public class IntelliJLaf extends DarculaLaf {
    @Override
    public String getName() {
        return "IntelliJ";
    }

    @Override
    public boolean isDark() {
        return false;
    }

    @Override
    protected List<Class<?>> getLafClassesForDefaultsLoading() {
        return List.of(FlatLaf.class, FlatLightLaf.class, FlatIntelliJLaf.class);
    }
}
