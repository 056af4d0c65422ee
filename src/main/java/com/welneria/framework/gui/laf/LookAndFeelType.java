/*
 * Enumerates the selectable look-and-feel choices. Each carries a display name returned by
 * toString, an XML value for persistence, the look and feel class to install and an optional
 * description. AUTO has no class name and is resolved to LIGHT or DARCULA by LookAndFeelManager.
 */
package com.welneria.framework.gui.laf;

import com.welneria.framework.util.XmlEnumerable;
import com.welneria.framework.util.XmlValued;
import com.install4j.api.Util;

import java.util.EnumSet;

import javax.swing.UIManager;

public enum LookAndFeelType implements XmlValued, XmlEnumerable {
    AUTO("Automatic", "auto", null, "Depending on the system look and feel, either the light or the dark theme is selected automatically."),

    LIGHT("Light theme (IntelliJ)", "light", "com.intellij.ide.ui.laf.IntelliJLaf", null),

    DARCULA("Dark theme (Darcula)", "dark", "com.intellij.ide.ui.laf.darcula.DarculaLaf", null),

    /**
     * System look and feel on Mac and Windows; GTK for Linux.
     */
    NATIVE("Native (Legacy)", "native",
            Util.isLinux() ? "com.sun.java.swing.plaf.gtk.GTKLookAndFeel" : UIManager.getSystemLookAndFeelClassName(),
            null);

    /** A convenience set containing all enum instances. */
    private static final EnumSet<LookAndFeelType> ALL_TYPES;

    static {
        // The same EnumSet instance is handed out by getAllTypes on every call, so callers must
        // not modify it.
        ALL_TYPES = EnumSet.allOf(LookAndFeelType.class);
    }

    public static EnumSet<LookAndFeelType> getAllTypes() {
        return ALL_TYPES;
    }

    private String displayName;
    private String className;
    private String description;
    private String xmlValue;

    /**
     * The argument order differs from the field order: xmlValue comes second and className third.
     */
    LookAndFeelType(String displayName, String xmlValue, String className, String description) {
        this.displayName = displayName;
        this.xmlValue = xmlValue;
        this.className = className;
        this.description = description;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getXMLValue() {
        return xmlValue;
    }

    public LookAndFeelType[] getEnumValues() {
        return values();
    }

    public String getClassName() {
        return className;
    }

    @Override
    public String toString() {
        return displayName;
    }

    @Override
    public Enum[] getXMLEnums() {
        // values() returns a new array on each call, so callers get their own copy.
        return getEnumValues();
    }
}
