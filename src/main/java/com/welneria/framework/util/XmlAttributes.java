package com.welneria.framework.util;

import org.jdom2.Element;

/**
 * Reads and writes typed attributes of an XML element. A value equal to its default is not written
 * (an attribute left from before is removed); a missing or unreadable attribute reads as the default.
 */
public class XmlAttributes {

    private static void write(Element element, String name, Object value, Object defaultValue, String text) {
        // Equal by equals, null only to null; a value equal to its default removes any attribute
        // already there.
        if (value == null ? defaultValue == null : value.equals(defaultValue)) {
            element.removeAttribute(name);
        } else {
            element.setAttribute(name, text);
        }
    }

    /** The enum is written by its XML value. */
    public static void writeEnum(Element element, String name, Enum value, Enum defaultValue) {
        // A non-null value must implement XmlValued, or the cast fails.
        write(element, name, value, defaultValue, value == null ? "" : ((XmlValued) value).getXMLValue());
    }

    public static void writeBoolean(Element element, String name, boolean value, boolean defaultValue) {
        write(element, name, value, defaultValue, String.valueOf(value));
    }

    public static void writeString(Element element, String name, String value, String defaultValue) {
        // A null value is written as empty text unless the default is null too.
        write(element, name, value, defaultValue, value == null ? "" : value);
    }

    public static void writeInt(Element element, String name, int value, int defaultValue) {
        write(element, name, value, defaultValue, String.valueOf(value));
    }

    /** The constants to look in come from the default, which therefore must not be null. */
    public static Enum readEnum(Element element, String name, Enum defaultValue) {
        String text = element.getAttributeValue(name);
        if (text != null) {
            // The default must implement XmlEnumerable. Text is compared exactly; text matching no
            // constant reads as the default.
            for (Enum value : ((XmlEnumerable) defaultValue).getXMLEnums()) {
                if (text.equals(((XmlValued) value).getXMLValue())) {
                    return value;
                }
            }
        }
        return defaultValue;
    }

    public static boolean readBoolean(Element element, String name, boolean defaultValue) {
        String text = element.getAttributeValue(name);
        // Any text other than true, in any case, reads as false, not as the default.
        return text == null ? defaultValue : Boolean.parseBoolean(text);
    }

    public static String readString(Element element, String name, String defaultValue) {
        String text = element.getAttributeValue(name);
        return text == null ? defaultValue : text;
    }

    public static int readInt(Element element, String name, int defaultValue) {
        try {
            String text = element.getAttributeValue(name);
            // Surrounding spaces are allowed; text that is not an int, or is out of range, reads
            // as the default.
            return text == null ? defaultValue : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
