/*
 * Tree node for a heap object reached through a reference path. It adds the path, an id formatter,
 * display flags (icon-visible, expanded, cyclic, root) and a lazily created sort key to
 * HeapObjectNode. Nodes sort first by reference kind and then by the sort key that subclasses
 * create, and describeReference also reads its name from that key. hasAncestorFor walks up the
 * parents to find whether an object already appears higher on the path.
 */
package com.zendeno.frontend.graph.tree;

import com.zendeno.core.data.HeapObject;
import com.zendeno.core.data.ReferenceKind;
import com.zendeno.core.data.ReferencePath;
import com.zendeno.core.data.ReferenceSortKey;
import com.zendeno.frontend.views.heap.base.ObjectIdFormatter;

import java.util.Map;

import javax.swing.tree.TreeNode;

abstract public class ObjectReferenceNode extends HeapObjectNode implements Comparable {
	public static final String REFERENCE_TYPE_KEY = "referenceType";
	public static final String REFERENCE_NAME_KEY = "referenceName";

	private ReferencePath referencePath;
	private ObjectIdFormatter parentHeapModel;
	private boolean iconVisible;
	private boolean expanded;
	/**
	 * AbstractNodeRenderer reads this flag and gives cyclic nodes the equivalent-ancestor icon.
	 */
	private boolean cyclic = false;
	private ReferenceSortKey sortKey;
	private boolean root;

	protected ObjectReferenceNode(HeapObject object, ReferencePath referencePath, ObjectIdFormatter parentHeapModel) {
		super(object);
		this.referencePath = referencePath;
		this.parentHeapModel = parentHeapModel;
	}

	protected abstract ReferenceSortKey createSortKey();

	public int compareReferences(ObjectReferenceNode o) {
		// Kind is compared first, so all references of one kind sort together and the sort keys
		// decide only within a kind.
		int c = referencePath.getKind().compareTo(o.referencePath.getKind());
		if (c != 0) {
			return c;
		}
		return getSortKey().compareWith(o.getSortKey());
	}

	public ReferenceSortKey getSortKey() {
		// Created on first use and cached; resetSortKey discards the key and rebuilds it right
		// away.
		if (sortKey == null) {
			sortKey = createSortKey();
		}
		return sortKey;
	}
	
	protected void resetSortKey() {
		sortKey = null;
		getSortKey();
	}

	public ReferencePath getReferencePath() {
		return referencePath;
	}

	public boolean isIconVisible() {
		return iconVisible;
	}

	public void setIconVisible(boolean b) {
		iconVisible = b;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean b) {
		expanded = b;
	}

	public boolean isCyclic() {
		return cyclic;
	}

	public void setCyclic(boolean b) {
		cyclic = b;
	}

	public boolean sameReferenceAs(ObjectReferenceNode n) {
		// A root node skips the object comparison and matches on reference path alone; n must be
		// non-null.
		return (root || super.sameObjectAs(n)) && referencePath.equals(n.referencePath);
	}

	public boolean isRoot() {
		return root;
	}

	public void setRoot(boolean root) {
		this.root = root;
	}

	@Override
	protected ObjectIdFormatter getIdFormatter() {
		return parentHeapModel;
	}

	/**
	 * Returns whether this node already has an object node for <code>object</code> as an ancestor.
	 *
	 * @param object an object
	 * @return <code>true</code> if there is an object node for <code>object</code> as an ancestor,
	 * <code>false</code> otherwise
	 */
	public boolean hasAncestorFor(HeapObject object) {
		if (object == null) {
			return false;
		}
		TreeNode n;
		// The walk stops at the first ancestor that is not an ObjectReferenceNode, so only the
		// unbroken chain of reference nodes above this one is searched.
		for (n = getParent(); n instanceof ObjectReferenceNode; n = n.getParent()) {
			ObjectReferenceNode nn = (ObjectReferenceNode) n;
			if (nn.getObject().equals(object)) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected boolean isLeafNode() {
		// Returning false keeps the HeapObjectNode constructor from adding a placeholder child.
		return false;
	}

	@Override
	public void describeFields(Map<String, String> fields) {
		super.describeFields(fields);
		describeReference(fields);
	}

	protected void describeReference(Map<String, String> fields) {
		ReferenceKind kind = getReferencePath().getKind();
		String type = kind.toString();
		fields.put(REFERENCE_TYPE_KEY, type);
		// The name comes from the sort key and follows the same export rule as
		// FieldValueNode.describeFields.
		String name = getSortKey().getName();
		if (!name.equals(type) || kind.hasName()) {
			fields.put(REFERENCE_NAME_KEY, name);
		}
	}

	@Override
	public int compareTo(Object o) {
		// Raw Comparable: an argument that is not an ObjectReferenceNode throws
		// ClassCastException.
		return compareReferences((ObjectReferenceNode) o);
	}
}
