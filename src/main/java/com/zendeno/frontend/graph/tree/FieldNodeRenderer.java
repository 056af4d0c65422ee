/*
 * Draws one field row as styled text in the form "name = value". The name is bold, a muted
 * "(declared by ...)" note is added when the object's class differs from the field's declaring
 * class, and "[unrecorded]" is shown when the value is null. Every tree icon slot gets the same
 * blank icon.
 */
package com.zendeno.frontend.graph.tree;

import com.welneria.framework.gui.CustomIcon;
import com.welneria.framework.gui.renderers.BaseStyledTreeRenderer;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.app.ProfilerContext;
import com.zendeno.core.data.FieldInfo;
import com.zendeno.frontend.views.heapwalker.HeapModel;

import java.awt.Color;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JTree;

public class FieldNodeRenderer extends BaseStyledTreeRenderer {
	private static final Icon blankIcon = new CustomIcon(0, 16);
	private static final Color mutedColor = new Color(128, 128, 128);

	private HeapModel model;

	public FieldNodeRenderer(HeapModel model) {
		this.model = model;
		setOpenIcon(blankIcon);
		setClosedIcon(blankIcon);
		setLeafIcon(blankIcon);
	}

	@Override
	protected void customizeStyledLabel(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		// The renderer instance is reused across rows, so style ranges from the previous row are
		// dropped first.
		clearStyleRanges();
		FieldValueNode node = (FieldValueNode) value;
		FieldInfo fieldInfo = node.getField();
		StyledLabelBuilder slb = new StyledLabelBuilder();
		slb.add(fieldInfo.getName(), Font.BOLD);
		// Shown only when the show-declaring-class setting is on and the two classes are not the
		// same reference.
		if (isShowingIds() && node.getObject().getObjectClass() != fieldInfo.getDeclaringClass()) {
			String className = fieldInfo.getDeclaringClass().getName();
			slb.add(" (declared by " + className + ")", mutedColor);
		}
		slb.add(" = ");
		Object value1 = node.getValue();
		if (value1 != null) {
			slb.add(value1.toString());
		} else {
			// A null value is printed as "[unrecorded]" rather than "null".
			slb.add("[unrecorded]");
		}
		// Applies the built text and styles to this label.
		slb.configure(this);
	}

	/**
	 * Reads the show-declaring-class setting from the global session settings.
	 */
	private boolean isShowingIds() {
		return ProfilerContext.getInstance().getSessionSettings().getHeapWalkerSettings().isShowDeclaringClass();
	}
}
