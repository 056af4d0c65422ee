/*
 * Contract for look-and-feel settings: the selected LookAndFeelType and an optional UI font
 * override. Default methods store these as attributes of a JDOM element using the key constants.
 * saveLafProperties passes each value together with its default. readLafProperties passes the
 * current getter values as defaults, so an implementation should hold sensible values before
 * reading.
 */
package com.welneria.framework.gui.laf;

import com.welneria.framework.util.XmlAttributes;

import org.jdom2.Element;

public interface LafSettings {
    LookAndFeelType DEFAULT_LOOK_AND_FEEL = LookAndFeelType.AUTO;

    boolean DEFAULT_OVERRIDE_UI_FONT = false;

    String DEFAULT_UI_FONT_FACE = "Dialog";

    int DEFAULT_UI_FONT_SIZE = 12;

    String LOOK_AND_FEEL_KEY = "lookAndFeel";

    String OVERRIDE_UI_FONT_KEY = "overrideUiFont";

    String UI_FONT_FACE_KEY = "uiFontFace";

    String UI_FONT_SIZE_KEY = "uiFontSize";

    LookAndFeelType getLookAndFeel();

    void setLookAndFeel(LookAndFeelType lookAndFeel);

    boolean isOverrideUiFont();

    void setOverrideUiFont(boolean mode);

    String getUiFontFace();

    void setUiFontFace(String fontFace);

    int getUiFontSize();

    void setUiFontSize(int size);

    default void saveLafProperties(Element rootElement) {
        XmlAttributes.writeEnum(rootElement, LOOK_AND_FEEL_KEY, getLookAndFeel(), DEFAULT_LOOK_AND_FEEL);
        XmlAttributes.writeBoolean(rootElement, OVERRIDE_UI_FONT_KEY, isOverrideUiFont(), DEFAULT_OVERRIDE_UI_FONT);
        // Face and size are written only while the override is on. When reading, absent attributes
        // are read with the current face and size as their defaults.
        if (isOverrideUiFont()) {
            XmlAttributes.writeString(rootElement, UI_FONT_FACE_KEY, getUiFontFace(), DEFAULT_UI_FONT_FACE);
            XmlAttributes.writeInt(rootElement, UI_FONT_SIZE_KEY, getUiFontSize(), DEFAULT_UI_FONT_SIZE);
        }
    }

    default void readLafProperties(Element rootElement) {
        // The current value is passed through the raw Enum type and cast back, since readEnum
        // works on Enum rather than LookAndFeelType.
        setLookAndFeel((LookAndFeelType) XmlAttributes.readEnum(rootElement, LOOK_AND_FEEL_KEY, (Enum) getLookAndFeel()));
        setOverrideUiFont(XmlAttributes.readBoolean(rootElement, OVERRIDE_UI_FONT_KEY, isOverrideUiFont()));
        setUiFontFace(XmlAttributes.readString(rootElement, UI_FONT_FACE_KEY, getUiFontFace()));
        setUiFontSize(XmlAttributes.readInt(rootElement, UI_FONT_SIZE_KEY, getUiFontSize()));
    }
}
