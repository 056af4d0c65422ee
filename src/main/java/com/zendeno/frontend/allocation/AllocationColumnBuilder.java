/*
 * Lays out the allocation table's columns after the base columns. Name and size go near the start.
 * The group and default columns, then the count and retained columns, go at the end, with
 * separators around each end block.
 */
package com.zendeno.frontend.allocation;

import com.welneria.framework.gui.columns.ColumnLayout;
import com.zendeno.frontend.ui.view.table.ColumnBuilder;
import com.zendeno.frontend.ui.view.table.columns.ColumnDef;
import com.zendeno.frontend.ui.view.table.columns.ColumnGroup;

public class AllocationColumnBuilder extends ColumnBuilder {

	public AllocationColumnBuilder(ObjectView view) {
		this(view, true);
	}

	protected AllocationColumnBuilder(ObjectView view, boolean initializeBase) {
		super(view);
		// The public constructor always initializes; the protected one lets a subclass pass false
		// and call initialize() itself.
		if (initializeBase) {
			initialize();
		}
	}

	@Override
	protected void buildColumns(ColumnLayout builder) {
		super.buildColumns(builder);
		ObjectView view = (ObjectView) getView();
		ColumnGroup group = view.getGroupColumn();
		ColumnDef def = view.getDefaultColumn();
		builder.add(view.getNameColumn(), ColumnLayout.START);
		builder.add(view.getSizeColumn(), ColumnLayout.START + 10);
		builder.addSeparator(ColumnLayout.END);
		builder.add(group, ColumnLayout.END);
		builder.add(def, ColumnLayout.END);
		builder.addSeparator(ColumnLayout.END);
		builder.add(view.getCountColumn(),ColumnLayout.END);
		builder.add(view.getRetainedColumn(),ColumnLayout.END);
		builder.addSeparator(ColumnLayout.END);
	}
}
