package com.welneria.framework.util;

/**
 * An enum whose constants can be read back from their XML values.
 */
public interface XmlEnumerable {
    /**
     * The constants that readEnum searches for a matching XML value.
     */
    Enum[] getXMLEnums();
}
