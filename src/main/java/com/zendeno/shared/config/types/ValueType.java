package com.zendeno.shared.config.types;

/**
 * The value that a comparison shows first: instance counts or sizes.
 */
public enum ValueType {
    /**
     * The default of ObjectsComparisonSettings.
     */
    COUNT,
    SIZE
}
