/*
 * Table cell renderer that right-aligns retained sizes and formats them through the heap model's
 * appendSize; it shows a gray "n/a" for zero and an empty cell for null.
 */
package com.zendeno.frontend.graph.tree;

import com.welneria.framework.gui.renderers.BaseStyledTableRenderer;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.frontend.views.heap.base.ObjectIdFormatter;

import javax.swing.JTable;
import javax.swing.SwingConstants;

/**
 * Right-aligned table cell for retained sizes. The cell value must be a Long or null.
 */
public class RetainedSizeCellRenderer extends BaseStyledTableRenderer {
	private ObjectIdFormatter heapModel;

	public RetainedSizeCellRenderer(ObjectIdFormatter heapModel) {
		this.heapModel = heapModel;
		setHorizontalAlignment(SwingConstants.RIGHT);
	}

	@Override
	protected void customizeStyledLabel(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// Null becomes an empty string; a non-null value is unboxed into formatSize.
		StyledLabelBuilder.setStyledText(this, value != null ? formatSize((Long) value) : "");
	}

	private String formatSize(long size) {
		// Zero is shown as gray "n/a" markup instead of a formatted size.
		if (size == 0) {
			return "{n/a:f:(128,128,128)}";
		}
		StringBuilder sb = new StringBuilder();
		heapModel.appendSize(size, sb);
		return sb.toString();
	}
}
