/* Stands in for the IntelliJ platform's UISettings: the font override, handed on to FlatLaf's "defaultFont". */
package com.intellij.ide.ui;

import java.awt.Font;

import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

public class UISettings {
    public static void setOverrideLafFonts(String fontFace, int fontSize) {
        UIManager.put("defaultFont", new FontUIResource(fontFace, Font.PLAIN, fontSize));
    }
}
