/*
 * Renders a heap-object tree row as a styled label: two leading spaces, the object label, an
 * optional gray id segment and a bracketed tag. The icon is chosen from the object's group or
 * kind. The last built styled string is kept so getLabelText can return it as plain text, and it
 * is cleared at the start of each render call before the base renderer runs customizeStyledLabel.
 */
package com.zendeno.frontend.graph.tree;

import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.TreeRenderers;
import com.jidesoft.tree.StyledTreeCellRenderer;
import com.zendeno.core.data.ArrayKind;
import com.zendeno.core.data.HeapObject;
import com.zendeno.core.data.ObjectGroup;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.views.heapwalker.HeapModel;
import com.zendeno.frontend.views.heap.walker.references.model.ReferenceIcons;
import com.zendeno.frontend.views.heap.walker.references.support.NodeIcons;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;

public class ObjectNodeRenderer extends StyledTreeCellRenderer implements TreeRenderers.TextProvider {
	private static final Icon objectIcon = IconLoader.loadIcon("object_16.png");

	private HeapModel model;
	private Expandable referenceModel;
	private String labelText;
	/**
	 * Only affects non-group objects of kind CLASS, choosing classDetailsIcon over classIcon.
	 */
	private boolean showDetails = false;

	public ObjectNodeRenderer(HeapModel model, Expandable referenceModel) {
		this.model = model;
		this.referenceModel = referenceModel;
	}

	public void setShowDetails(boolean b) {
		this.showDetails = b;
	}

	@Override
	public String getLabelText() {
		return labelText != null ? StyledLabelUtil.toPlainText(labelText) : getText();
	}

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		// Reset before calling super so that a row with no built text falls back to getText.
		labelText = null;
		return super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
	}

	@Override
	protected void customizeStyledLabel(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		clearStyleRanges();
		// The value must be a HeapObjectNode whose object is non-null.
		HeapObject object = ((HeapObjectNode) value).getObject();
		StringBuilder sb = new StringBuilder();
		sb.append("  ");
		// Always passes true here, unlike AbstractNodeRenderer, which passes its isShowingIds
		// flag.
		sb.append(object.getLabel(true));
		if (referenceModel.isShowingIds()) {
			sb.append(" {");
			sb.append(model.getIdText(object));
			sb.append(":f:(128,128,128)}");
		}
		String tag = model.getObjectTag(object);
		if (tag != null) {
			sb.append(" [");
			sb.append(StyledLabelUtil.escape(tag));
			sb.append("]");
		}
		labelText = sb.toString();
		StyledLabelUtil.setStyledText(this, labelText);
		setIcon(selectIcon(object));
	}

	private Icon selectIcon(HeapObject heapObject) {
		// Checks run in order: single-object group, class group, kind CLASS, then plain object. A
		// group that is neither single nor a class group falls through to the kind check.
		if (heapObject instanceof ObjectGroup) {
			ObjectGroup group = (ObjectGroup) heapObject;
			if (group.isSingleObject()) {
				return NodeIcons.singleObjectIcon;
			} else if (group.isClassGroup()) {
				return ReferenceIcons.classIcon;
			}
		}
		if (heapObject.getKind() == ArrayKind.CLASS) {
			return showDetails ? NodeIcons.classDetailsIcon : ReferenceIcons.classIcon;
		}
		return objectIcon;
	}
}
