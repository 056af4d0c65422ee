/*
 * Supplies the column labels, value units and row values for a two-snapshot objects comparison
 * table, ordered by the view's settings. Every first/second accessor asks isInstanceCountFirst, so
 * labels, units and values swap together and can never disagree. A row's primary pair holds
 * instance counts and its secondary pair holds shallow sizes, so count-first reads primary into
 * the first column. The view node passed to the constructor is the only source for the frame, the
 * settings, the item and the row provider.
 */
package com.zendeno.frontend.comparison;

import com.zendeno.frontend.comparison.ComparisonFrame;
import com.zendeno.frontend.comparison.table.model.ValuePair;
import com.zendeno.frontend.comparison.table.model.entries.AbstractComparisonColumns;
import com.zendeno.frontend.comparison.table.model.entries.ComparisonEntry;
import com.zendeno.frontend.comparison.table.model.entries.ComparisonNode;
import com.zendeno.frontend.ui.table.rows.RowProvider;
import com.zendeno.frontend.components.tables.units.ValueUnit;
import com.zendeno.shared.config.ObjectsComparisonSettings;
import com.zendeno.shared.config.types.ValueType;

public class ComparisonColumns extends AbstractComparisonColumns {

    public ComparisonColumns(ObjectsComparisonView node) {
        super(node);
    }

    /**
     * Casts the item kept by the base class back to the view type that the constructor receives.
     */
    public ObjectsComparisonView getComparisonNode() {
        return (ObjectsComparisonView)super.getItem();
    }

    @Override
    protected String getNameLabel() {
        return "Name";
    }

    @Override
    protected final String getFirstColumnLabel() {
        return isInstanceCountFirst() ? getInstanceCountLabel() : getSizeLabel();
    }

    @Override
    protected final String getSecondColumnLabel() {
        return isInstanceCountFirst() ? getSizeLabel() : getInstanceCountLabel();
    }

    @Override
    public ValueUnit getFirstValueType() {
        return isInstanceCountFirst() ? ValueUnit.COUNT : ValueUnit.SIZE;
    }

    @Override
    public ValueUnit getSecondValueType() {
        return isInstanceCountFirst() ? ValueUnit.SIZE : ValueUnit.COUNT;
    }

    /**
     * With count first, the first column reads the primary (count) pair; otherwise it reads the
     * secondary (size) pair.
     */
    @Override
    public ValuePair getFirstValue(ComparisonEntry row) {
        return isInstanceCountFirst() ? row.getPrimary() : row.getSecondary();
    }

    @Override
    public ValuePair getSecondValue(ComparisonEntry row) {
        return isInstanceCountFirst() ? row.getSecondary() : row.getPrimary();
    }

    // Instance counts come first unless sizes are enabled and the settings ask for size order
    private boolean isInstanceCountFirst() {
        // With size display off in the frame, counts lead whatever the settings say.
        if (!((ComparisonFrame)getComparisonNode().getFrame()).isSizeEnabled()) {
            return true;
        }
        ObjectsComparisonSettings order = getComparisonNode().getSettings();
        // Null settings also mean count first; settings whose value type is COUNT give true, and
        // any other value type puts Size in the first column.
        return order == null || order.getValueType() == ValueType.COUNT;
    }

    private String getInstanceCountLabel() {
        return "Instance Count";
    }

    private String getSizeLabel() {
        return "Size";
    }

    /**
     * The item and the row source are the same view node.
     */
    @Override
    public ComparisonNode getItem() {
        return getComparisonNode();
    }

    @Override
    public RowProvider getSource() {
        return getComparisonNode();
    }
}
