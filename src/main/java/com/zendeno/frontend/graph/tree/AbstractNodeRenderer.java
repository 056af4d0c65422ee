/*
 * Renders rows of a heap reference tree by node type: reference-info rows go to a
 * ReferenceRenderer, class-group rows go to an ObjectNodeRenderer, and object-reference rows are
 * drawn by this multi-column renderer. For a reference node it fills per-column state: the
 * reference label in the value column, a cyclic, dominant or outgoing icon in the icon column, and
 * the object label with optional id and tag in the label column. Subclasses choose the column
 * indices and whether ids show. The last returned component and the last built styled text are
 * kept so getLabelText and collectIcons report on the row just rendered.
 */
package com.zendeno.frontend.graph.tree;

import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.TreeRenderers;
import com.zendeno.app.ProfilerContext;
import com.zendeno.core.data.HeapObject;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.ui.base.views.tooltips.TooltipBuilder;
import com.zendeno.frontend.ui.base.views.tooltips.TooltipFactory;
import com.zendeno.frontend.ui.base.views.tooltips.TooltipProvider;
import com.zendeno.frontend.views.heapwalker.HeapModel;
import com.zendeno.frontend.views.heap.walker.references.graph.ClassGroupNode;
import com.zendeno.frontend.views.heap.walker.references.model.ReferenceRenderer;

import java.awt.Component;
import java.awt.event.HierarchyEvent;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

public abstract class AbstractNodeRenderer extends TreeRenderers.MultiLabelRenderer implements TreeRenderers.TextProvider, TooltipProvider {
	protected static final Icon outgoingIcon = IconLoader.loadIcon("outgoing_single_16.png");
	protected static final Icon dominantIcon = IconLoader.loadIcon("outgoing_single_dominant_16.png");

	private static final Icon equivalentAncestorIcon = IconLoader.loadIcon("outgoing_single_equivalent_ancestor_16.png");

	private HeapModel model;
	private Expandable expansion;
	/**
	 * One text per column, reused across rows; renderReferenceNode writes only the value and label
	 * columns.
	 */
	private String[] labelTexts;
	private ReferenceRenderer referenceRenderer;
	private ObjectNodeRenderer objectRenderer;
	/**
	 * Component returned for the most recently rendered row; collectIcons compares it with this to
	 * tell whether this renderer or a delegate drew the row.
	 */
	private Component currentComponent;
	/**
	 * Raw styled text of the last reference node's label column; reset to null at the start of
	 * each row so getLabelText falls back to the label's own text for other node kinds.
	 */
	private String cachedText;

	protected AbstractNodeRenderer(HeapModel model, Expandable expansion, int columns) {
		super(columns);
		this.model = model;
		this.expansion = expansion;
		labelTexts = new String[columns];
		referenceRenderer = new ReferenceRenderer();
		objectRenderer = new ObjectNodeRenderer(model, expansion);
		// The icon column carries only an icon, never text.
		getLabels()[getIconColumn()].setText("");
		// The base renderer's tree icons are cleared; per-row icons go on the icon-column label
		// instead.
		setLeafIcon((Icon) null);
		setOpenIcon((Icon) null);
		setClosedIcon((Icon) null);

		// When this renderer is given a new parent container, the delegate ReferenceRenderer is
		// added to that same parent.
		addHierarchyListener(e -> {
			if ((e.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) != 0 && e.getChanged() == this) {
				e.getChangedParent().add(referenceRenderer);
			}
		});
	}

	protected Component getCurrentComponent() {
		return currentComponent;
	}

	protected abstract int getValueColumn();

	protected abstract int getIconColumn();

	protected abstract int getLabelColumn();

	protected abstract boolean isShowingIds();

	public HeapModel getModel() {
		return model;
	}

	@Override
	public String getLabelText() {
		return cachedText != null ? StyledLabelUtil.toPlainText(cachedText) : getLabel().getText();
	}

	@Override
	public JLabel getLabel() {
		return getLabels()[getLabelColumn()];
	}

	protected String[] getColumnTexts() {
		return labelTexts;
	}

	@Override
	public final Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		// Cleared before rendering so a row that is not a reference node leaves no stale text
		// behind for getLabelText.
		cachedText = null;
		return currentComponent = renderNode(tree, value, selected, expanded, leaf, row, hasFocus);
	}

	/**
	 * Checks run in order: ReferenceInfoNode and ClassGroupNode return a delegate's component,
	 * while ObjectReferenceNode fills labelTexts and falls through. Any other value renders the
	 * current labelTexts unchanged.
	 */
	protected Component renderNode(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		if (value instanceof ReferenceInfoNode) {
			return referenceRenderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
		} else if(value instanceof ClassGroupNode) {
			return objectRenderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
		} else if (value instanceof ObjectReferenceNode) {
			renderReferenceNode((ObjectReferenceNode) value);
		}
		// The column text array, not the node, is passed as the value to the base renderer.
		return super.getTreeCellRendererComponent(tree, labelTexts, selected, expanded, leaf, row, hasFocus);
	}

	protected void renderReferenceNode(ObjectReferenceNode node) {
		renderReferenceText(node);
		renderReferenceIcon(node);
		renderReferenceValue(node);
	}

	private void renderReferenceText(ObjectReferenceNode node) {
		// The cast requires every ObjectReferenceNode rendered here to also be a
		// ReferenceDisplayNode; the trailing space separates this text from the next column.
		labelTexts[getValueColumn()] = ((ReferenceDisplayNode) node).getReferenceLabel(isShowingIds(), isShowingDeclaringClasses()).getText() + " ";
	}

	private void renderReferenceIcon(ObjectReferenceNode node) {
		getLabels()[getIconColumn()].setIcon(referenceIcon(node));
	}

	protected Icon referenceIcon(ObjectReferenceNode node) {
		// The cyclic check comes first, so a node that is both cyclic and icon-visible gets
		// equivalentAncestorIcon.
		if (node.isCyclic()) {
			return equivalentAncestorIcon;
		} else if (node.isIconVisible()) {
			return dominantIcon;
		}
		return outgoingIcon;
	}

	private void renderReferenceValue(ObjectReferenceNode node) {
		HeapObject object = node.getObject();
		StringBuilder sb = new StringBuilder();
		appendObjectValue(object, sb);
		// The raw markup is kept for getLabelText, which turns it into plain text; the label
		// column gets the converted styled form.
		cachedText = sb.toString();
		labelTexts[getLabelColumn()] = StyledLabelUtil.toStyledText(cachedText);
	}

	private void appendObjectValue(HeapObject object, StringBuilder sb) {
		// A leading space separates the text from the icon only when the icon column is visible.
		if (getLabels()[getIconColumn()].isVisible()) {
			sb.append(" ");
		}
		if (object == null) {
			sb.append("null");
		} else {
			appendObjectLabel(object, sb);
		}
	}

	protected void appendObjectLabel(HeapObject object, StringBuilder sb) {
		sb.append(object.getLabel(isShowingIds()));
		appendObjectIdComment(object, sb);
		// The tag is escaped so that its characters are not read as style markup, then wrapped in
		// square brackets.
		String tag = model.getObjectTag(object);
		if (tag != null) {
			sb.append(" [");
			sb.append(StyledLabelUtil.escape(tag));
			sb.append("]");
		}
	}

	protected void appendObjectIdComment(HeapObject object, StringBuilder sb) {
		// Reads the expansion's flag, not isShowingIds(), and appends the id as a styled segment
		// with an RGB 128,128,128 foreground.
		if (expansion.isShowingIds()) {
			sb.append(" {");
			sb.append(model.getIdText(object));
			sb.append(":f:(128,128,128)}");
		}
	}

	/**
	 * Reads the global session settings on every call; the value is passed as the second argument
	 * to getReferenceLabel.
	 */
	private boolean isShowingDeclaringClasses() {
		return ProfilerContext.getInstance().getSessionSettings().getHeapWalkerSettings().isShowDeclaringClass();
	}

	@Override
	public void decorateTooltip(TooltipBuilder builder) {
		// The tooltip text documents equivalentAncestorIcon, the icon referenceIcon returns for
		// cyclic nodes.
		builder.addEntry(TooltipFactory.create(equivalentAncestorIcon, "Reference cycle", "An ancestor node further up in the tree is the <b>same object as this one</b>. " +
				"This creates a reference cycle. By following the same path further down, " +
				"you will reach an equivalent node again." +
				"<p>Reference cycles are better observed in the \"Graph\" view of the heap walker."));
	}

	@Override
	public void collectIcons(DefaultMutableTreeNode node, Set<Object> icons) {
		// If this renderer drew the row, the icon comes from the icon column and is added only
		// when non-null; if a delegate JLabel drew it, that label's icon is added.
		if(currentComponent == this) {
			Icon icon = getLabels()[getIconColumn()].getIcon();
			if(icon != null) {
				icons.add(icon);
			}
		} else if(currentComponent instanceof JLabel) {
			icons.add(((JLabel) currentComponent).getIcon());
		}
	}	
}
