/*
 * Keeps the GUI's look-and-feel and UI font choices and stores them as an XML document with a
 * frontend root element. load starts from the field initialisers and lets readLafProperties
 * overlay what the file's root holds; save builds a fresh document through saveLafProperties and
 * replaces the whole file. Both resolve the path through getFile, so they read and write the same
 * location.
 */
package com.zendeno.frontend;

import com.welneria.framework.gui.laf.LafSettings;
import com.welneria.framework.gui.laf.LookAndFeelType;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.XMLOutputter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The GUI's settings, kept in .zendeno/frontend.xml in the user's home directory.
 */
public class FrontendSettings implements LafSettings {
    private LookAndFeelType lookAndFeel = DEFAULT_LOOK_AND_FEEL;
    private boolean overrideUiFont = DEFAULT_OVERRIDE_UI_FONT;
    private String uiFontFace = DEFAULT_UI_FONT_FACE;
    private int uiFontSize = DEFAULT_UI_FONT_SIZE;

    /**
     * Resolved from user.home on each call rather than cached, so load and save use whatever home
     * directory the property names at that moment.
     */
    static File getFile() {
        return new File(System.getProperty("user.home"), ".zendeno/frontend.xml");
    }

    /**
     * The saved settings, or the defaults where none were saved or the file cannot be read.
     */
    public static FrontendSettings load() {
        FrontendSettings settings = new FrontendSettings();
        File file = getFile();
        // A missing file, or a directory at that path, skips parsing and returns the initial
        // values unchanged.
        if (file.isFile()) {
            try {
                settings.readLafProperties(new SAXBuilder().build(file).getRootElement());
            } catch (JDOMException | IOException e) {
                // A file that does not parse is only reported on stderr; startup continues with
                // the values the settings held when the exception was thrown.
                e.printStackTrace();
            }
        }
        return settings;
    }

    public void save() throws IOException {
        Element root = new Element("frontend");
        saveLafProperties(root);
        File file = getFile();
        // Creates the settings directory on the first save in a fresh home directory; without it
        // FileOutputStream would fail because the parent is missing.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            new XMLOutputter().output(new Document(root), out);
        }
    }

    public LookAndFeelType getLookAndFeel() {
        return lookAndFeel;
    }

    public void setLookAndFeel(LookAndFeelType lookAndFeel) {
        this.lookAndFeel = lookAndFeel;
    }

    public boolean isOverrideUiFont() {
        return overrideUiFont;
    }

    public void setOverrideUiFont(boolean mode) {
        overrideUiFont = mode;
    }

    public String getUiFontFace() {
        return uiFontFace;
    }

    public void setUiFontFace(String fontFace) {
        uiFontFace = fontFace;
    }

    public int getUiFontSize() {
        return uiFontSize;
    }

    public void setUiFontSize(int size) {
        uiFontSize = size;
    }
}
