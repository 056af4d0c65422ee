package com.zendeno.shared.config;

import com.zendeno.shared.config.types.ValueType;

/**
 * How a comparison of objects shows its rows: whether only the classes found in both snapshots,
 * and which value first.
 */
public class ObjectsComparisonSettings {
    /**
     * False by default, so classes found in only one snapshot show too.
     */
    private boolean onlyCommon;
    /**
     * Counts come first until set otherwise.
     */
    private ValueType valueType = ValueType.COUNT;

    public boolean isOnlyCommon() {
        return onlyCommon;
    }

    public void setOnlyCommon(boolean onlyCommon) {
        this.onlyCommon = onlyCommon;
    }

    public ValueType getValueType() {
        return valueType;
    }

    public void setValueType(ValueType valueType) {
        this.valueType = valueType;
    }
}
