/*
 * A table row holding a name, the owning session and two value pairs fixed at construction, which
 * ComparisonDataSource fills with instance counts as primary and shallow sizes as secondary.
 */
package com.zendeno.frontend.comparison;

import com.zendeno.frontend.comparison.table.model.ValuePair;
import com.zendeno.frontend.comparison.table.model.entries.ComparisonEntry;
import com.zendeno.frontend.ui.table.rows.RowInfo;
import com.zendeno.shared.SessionDescriptor;

public class ComparisonRow implements RowInfo, ComparisonEntry {

    private String name;
    private SessionDescriptor owner;
    private ValuePair primary;
    private ValuePair secondary;

    public ComparisonRow(String name, SessionDescriptor owner, ValuePair primary, ValuePair secondary) {
        this.name = name;
        this.owner = owner;
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ValuePair getPrimary() {
        return primary;
    }

    @Override
    public ValuePair getSecondary() {
        return secondary;
    }

    @Override
    public SessionDescriptor getOwner() {
        return owner;
    }

    /**
     * The label is the name itself; description and tooltip are null.
     */
    @Override
    public String getLabel() {
        return name;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public String getTooltip() {
        return null;
    }
}
