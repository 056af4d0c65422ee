/* Stands in for the IntelliJ Darcula look and feel, on FlatLaf's Darcula, with its disabled icon provider. */
package com.intellij.ide.ui.laf.darcula;

import com.formdev.flatlaf.FlatDarculaLaf;

import java.awt.Component;
import java.util.function.BiFunction;

import javax.swing.Icon;
import javax.swing.JComponent;

public class DarculaLaf extends FlatDarculaLaf {
    private BiFunction<Icon, Component, Icon> disabledIconProvider;

    /** The provider makes the disabled icon of an icon; where it gives null, FlatLaf's is used. */
    public void setDisabledIconProvider(BiFunction<Icon, Component, Icon> provider) {
        disabledIconProvider = provider;
    }

    @Override
    public Icon getDisabledIcon(JComponent component, Icon icon) {
        Icon disabled = disabledIconProvider != null ? disabledIconProvider.apply(icon, component) : null;
        return disabled != null ? disabled : super.getDisabledIcon(component, icon);
    }
}
