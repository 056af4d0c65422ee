/*
 * Applies each look and feel type through LookAndFeelManager.applyLookAndFeel on the event thread,
 * as the application's start does, and checks what it leaves behind: the installed look and feel,
 * the customized menu bar UI, how disabled icons are made, the font override, and whether the
 * settings save to and read back from a JDOM element unchanged. Settings keeps the values in plain
 * fields and is reused by LafDelegatesTest to install the light theme. UIManager state is global
 * and outlives each test, so the tests clear the MenuBarUI and defaultFont entries they depend on.
 */
package com.welneria.framework.gui.laf;

import com.formdev.flatlaf.FlatLaf;
import com.intellij.ide.ui.laf.IntelliJLaf;
import com.intellij.ide.ui.laf.darcula.DarculaLaf;
import com.intellij.ide.ui.laf.darcula.ui.DarculaMenuBarUI;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import java.awt.image.BufferedImage;

import org.jdom2.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import static org.junit.jupiter.api.Assertions.*;

class LookAndFeelManagerTest {

    /** The settings as the application's settings class keeps them. */
    static class Settings implements LafSettings {
        /**
         * Each field starts from the LafSettings default, and the constructor then replaces only
         * the look and feel.
         */
        LookAndFeelType lookAndFeel = DEFAULT_LOOK_AND_FEEL;
        boolean overrideUiFont = DEFAULT_OVERRIDE_UI_FONT;
        String uiFontFace = DEFAULT_UI_FONT_FACE;
        int uiFontSize = DEFAULT_UI_FONT_SIZE;

        Settings(LookAndFeelType lookAndFeel) { this.lookAndFeel = lookAndFeel; }
        public LookAndFeelType getLookAndFeel() { return lookAndFeel; }
        public void setLookAndFeel(LookAndFeelType lookAndFeel) { this.lookAndFeel = lookAndFeel; }
        public boolean isOverrideUiFont() { return overrideUiFont; }
        public void setOverrideUiFont(boolean mode) { overrideUiFont = mode; }
        public String getUiFontFace() { return uiFontFace; }
        public void setUiFontFace(String fontFace) { uiFontFace = fontFace; }
        public int getUiFontSize() { return uiFontSize; }
        public void setUiFontSize(int size) { uiFontSize = size; }
    }

    /** Applies the settings on the event thread as the application's start does; returns what went to System.err. */
    static String apply(LafSettings settings) throws Exception {
        // The original stream is put back in finally, so a failure while applying does not leave
        // System.err redirected for later tests.
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush makes everything printed reach the buffer before it is read.
        System.setErr(new PrintStream(printed, true));
        try {
            // Installed on the event thread, and finished before apply returns, because
            // invokeAndWait blocks until then.
            SwingUtilities.invokeAndWait(() -> LookAndFeelManager.applyLookAndFeel(settings, false));
        } finally {
            System.setErr(err);
        }
        // Decoded with the platform charset, the same one the PrintStream used to encode.
        return printed.toString();
    }

    @ParameterizedTest
    @EnumSource(LookAndFeelType.class)
    void appliesEachLookAndFeel(LookAndFeelType type) throws Exception {
        // UIManager.put entries survive a change of look and feel, so one left by an earlier run
        // is cleared; only this application can set it again.
        UIManager.put("MenuBarUI", null);
        String printed = apply(new Settings(type));
        LookAndFeel laf = UIManager.getLookAndFeel();
        if (type == LookAndFeelType.NATIVE) {
            // GTK needs its library and the jar's Add-Exports; without them the system look and feel is installed
            assertTrue(laf.getClass().getName().equals(type.getClassName()) || laf.getClass().getName().equals(UIManager.getSystemLookAndFeelClassName()), laf.getClass().getName());
            // only the IntelliJ look and feels are customized (the customizing casts to DarculaLaf)
            assertNotEquals(DarculaMenuBarUI.class.getName(), UIManager.get("MenuBarUI"));
            return;
        }
        // Every type but NATIVE must apply without printing anything to System.err.
        assertEquals("", printed);
        assertTrue(laf instanceof DarculaLaf);
        // AUTO is spared the dark and light checks but must still install a DarculaLaf and the
        // menu bar UI.
        if (type != LookAndFeelType.AUTO) {
            // For DARCULA the look and feel must be dark; for LIGHT it must be an IntelliJLaf and
            // not dark.
            assertEquals(type == LookAndFeelType.DARCULA, FlatLaf.isLafDark());
            assertEquals(type == LookAndFeelType.LIGHT, laf instanceof IntelliJLaf);
        }
        assertEquals(DarculaMenuBarUI.class.getName(), UIManager.get("MenuBarUI"));
        // the dark theme grays every icon for disabled components, once
        Icon icon = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
        JButton button = new JButton();
        Icon disabled = laf.getDisabledIcon(button, icon);
        // The second call must return the same object exactly when the theme is dark.
        assertEquals(FlatLaf.isLafDark(), disabled == laf.getDisabledIcon(button, icon));
    }

    @Test
    void overridesTheFont() throws Exception {
        Settings settings = new Settings(LookAndFeelType.LIGHT);
        settings.overrideUiFont = true;
        settings.uiFontSize = 19;
        try {
            assertEquals("", apply(settings));
            // Label.font shows that the 19-point size reached the component fonts, not only the
            // default font.
            assertEquals(19, UIManager.getFont("Label.font").getSize());
        } finally {
            // Removed in finally so the enlarged font does not leak into other tests.
            UIManager.put("defaultFont", null);
        }
    }

    @ParameterizedTest
    @EnumSource(LookAndFeelType.class)
    void settingsSurviveSaveAndRead(LookAndFeelType type) {
        Settings saved = new Settings(type);
        saved.overrideUiFont = true;
        saved.uiFontFace = "Serif";
        saved.uiFontSize = 15;
        Element element = new Element("laf");
        // Settings declares neither saveLafProperties nor readLafProperties, so both come as
        // default methods from LafSettings.
        saved.saveLafProperties(element);
        // Starts from the default look and feel, so the type read back must come from the element.
        Settings read = new Settings(LafSettings.DEFAULT_LOOK_AND_FEEL);
        read.readLafProperties(element);
        assertEquals(type, read.lookAndFeel);
        assertTrue(read.overrideUiFont);
        assertEquals("Serif", read.uiFontFace);
        assertEquals(15, read.uiFontSize);

        // without the override, face and size are not written
        saved.overrideUiFont = false;
        // A fresh element, so a face attribute can't be left over from the first save.
        saved.saveLafProperties(element = new Element("laf"));
        assertNull(element.getAttribute(LafSettings.UI_FONT_FACE_KEY));
        read = new Settings(LafSettings.DEFAULT_LOOK_AND_FEEL);
        read.readLafProperties(element);
        assertEquals(type, read.lookAndFeel);
        // With no face written, the reader keeps its default face.
        assertEquals(LafSettings.DEFAULT_UI_FONT_FACE, read.uiFontFace);
    }
}
