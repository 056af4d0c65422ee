/*
 * Base tree node for one heap object. On construction it adds a single PlaceholderNode child when
 * the object is non-null and both isLeafNode and hasPlaceholder allow it; hasOnlyPlaceholder later
 * detects that state. describeFields exports class, id, type and retained size, and takes a
 * separate path for ObjectGroup that adds a count. Subclasses supply the id formatter, which also
 * gives the session's heap total for the retained percentage.
 */
package com.zendeno.frontend.graph.tree;

import com.welneria.framework.gui.tree.BaseTreeNode;
import com.zendeno.app.ProfilerContext;
import com.zendeno.app.SessionSettings;
import com.zendeno.core.data.ArrayKind;
import com.zendeno.core.data.HeapObject;
import com.zendeno.core.data.MethodInfo;
import com.zendeno.core.data.ObjectGroup;
import com.zendeno.frontend.ui.base.views.MapExportable;
import com.zendeno.frontend.views.heap.base.ObjectIdFormatter;
import com.zendeno.frontend.views.heap.walker.references.PlaceholderNode;
import com.zendeno.frontend.views.heap.walker.references.support.PercentFormat;

import java.util.Map;

public abstract class HeapObjectNode extends BaseTreeNode implements MapExportable {
	private HeapObject object;
	/**
	 * Stays 0 until setDepth is called.
	 */
	private int depth;

	protected HeapObjectNode(HeapObject object) {
		this.object = object;
		// These hooks run inside the constructor, before subclass fields are set, so overrides
		// must not depend on subclass state; ObjectReferenceNode returns false here and gets no
		// placeholder.
		if (isLeafNode()) {
			addPlaceholderChild(object);
		}
	}

	public int getDepth() {
		return depth;
	}

	public void setDepth(int depth) {
		this.depth = depth;
	}

	protected void addPlaceholderChild(HeapObject object) {
		if (object != null && hasPlaceholder(object)) {
			add(new PlaceholderNode());
		}
	}

	protected boolean isLeafNode() {
		return true;
	}

	protected boolean hasPlaceholder(HeapObject object) {
		return true;
	}

	public abstract MethodInfo getSummary();

	protected abstract ObjectIdFormatter getIdFormatter();

	public HeapObject getObject() {
		return object;
	}

	public void setObject(HeapObject object) {
		this.object = object;
	}

	public boolean sameObjectAs(HeapObjectNode n) {
		// A null object on this side matches only a null object on n; n itself must be non-null.
		return object != null ? object.equals(n.object) : n.object == null;
	}

	public boolean hasOnlyPlaceholder() {
		// True only when there is exactly one child and it is a placeholder.
		return getChildCount() == 1 && getChildAt(0) instanceof PlaceholderNode;
	}

	protected String getClassName() {
		HeapObject o = getObject();
		// Objects of kind CLASS use their object class's display name; all other objects use
		// getClassName.
		if (o.getKind() == ArrayKind.CLASS) {
			return o.getObjectClass().getDisplayName();
		} else {
			return o.getClassName();
		}
	}

	@Override
	public void describeFields(Map<String, String> fields) {
		HeapObject object = getObject();
		if (object instanceof ObjectGroup) {
			describeGroup(fields, (ObjectGroup) object);
		} else if (object != null) {
			fields.put("class", getClassName());
			fields.put("objectId", getIdFormatter().formatObjectId(object, false));
			fields.put("type", object.getKind().getTypeName());
			describeRetainedSize(fields, object);
		}
	}

	private void describeGroup(Map<String, String> fields, ObjectGroup object) {
		// describeFields reaches this method only with a HeapObject that passed the ObjectGroup
		// check, so this cast back to HeapObject holds.
		HeapObject singleObject = (HeapObject) object;
		fields.put("class", getClassName());
		// The object id is exported only for a group holding a single object; the count is
		// exported for every group.
		if (object.isSingleObject()) {
			fields.put("objectId", getIdFormatter().formatObjectId(singleObject, false));
		}
		fields.put("count", String.valueOf(object.getCount()));
		describeRetainedSize(fields, singleObject);
	}

	private void describeRetainedSize(Map<String, String> fields, HeapObject object) {
		long retainedBytes = object.getRetainedSize();
		// A retained size of zero or less omits both retained keys.
		if (retainedBytes > 0) {
			fields.put("retainedBytes", String.valueOf(retainedBytes));
			fields.put("retainedPercent", getRetainedPercent());
		}
	}

	@Override
	public boolean canExpand() {
		return true;
	}

	protected String getRetainedPercent() {
		// Total heap size from the snapshot statistics; a total of zero returns an empty string
		// instead of dividing. For example, 250 retained bytes out of a 1000-byte total gives 25,
		// formatted by PercentFormat.
		long n = getIdFormatter().getSession().getSnapshot().getHeapStatistics().getTotalSize();
		if (n == 0L) {
			return "";
		}
		return PercentFormat.FORMAT.format(100. * getObject().getRetainedSize() / n);
	}

	protected SessionSettings getSessionSettings() {
		return ProfilerContext.getInstance().getSessionSettings();
	}
}
