package com.welneria.framework.util;

/**
 * A value (usually an enum constant) that is stored in XML under its own string.
 */
public interface XmlValued {
    /**
     * readEnum takes the first match, so a value shared by two constants reads back as the first.
     */
    String getXMLValue();

    String getDescription();
}
