package com.zendeno.core.data;

import com.zendeno.core.structures.PayloadInfo;
import com.zendeno.core.util.TreeVisitor;
import com.zendeno.core.util.collections.primitive.LongKeyedMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A node of a call tree: a method id and line number with the summed value (time) and count of
 * its calls. The value of a node includes the values of its children.
 */
public class CallTree {

    /**
     * Creates children of the same class as their parent, through newNode.
     */
    public static final ChildCreator CHILD_CREATOR = new ChildCreator() {
        // This goes through parent.newNode, so a subclass tree grows children of its own class.
        public CallTree create(CallTree parent, IdLineNumberPair idLinePair) {
            return parent.newNode(idLinePair.getId(), idLinePair.getLineNumber());
        }
    };

    public interface ChildCreator {
        CallTree create(CallTree parent, IdLineNumberPair idLinePair);
    }

    private final long id;
    private final short lineNumber;
    private long value;
    private int count;
    private CallTree parent;
    private final List<CallTree> children = new ArrayList<CallTree>(2);

    /**
     * value and count start at 0, and parent stays null until addChild.
     */
    public CallTree(long id, short lineNumber) {
        this.id = id;
        this.lineNumber = lineNumber;
    }

    /**
     * Subclasses return their own class, so that trees built from a tree keep its kind of node.
     */
    public CallTree newNode(long id, short lineNumber) {
        return new CallTree(id, lineNumber);
    }

    public long getId() {
        return id;
    }

    public short getLineNumber() {
        return lineNumber;
    }

    public IdLineNumberPair getIdLinePair() {
        return new IdLineNumberPair(id, lineNumber);
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    /**
     * Only the value changes here; the count is left as it is.
     */
    public void addValue(long value) {
        this.value += value;
    }

    public void subtractValue(long value) {
        this.value -= value;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void addCount(int count) {
        this.count += count;
    }

    public void subtractCount(int count) {
        this.count -= count;
    }

    public void addValue(long value, int count) {
        this.value += value;
        this.count += count;
    }

    public CallTree getParent() {
        return parent;
    }

    public int getChildCount() {
        return children.size();
    }

    public CallTree getChild(int index) {
        return children.get(index);
    }

    public Iterator<CallTree> childIterator() {
        return children.iterator();
    }

    public void addChild(CallTree child) {
        // Only this list and the child's parent link change. An earlier parent still lists the
        // child.
        child.parent = this;
        children.add(child);
    }

    public void removeChild(CallTree child) {
        // remove compares with equals, which CallTree does not override, so the match is by
        // identity. parent is cleared only when the child was in the list.
        if (children.remove(child))
            child.parent = null;
    }

    /**
     * Returns the child with the same method id and line number, or adds one made by the creator.
     */
    public CallTree addOrGetChild(IdLineNumberPair idLinePair, ChildCreator creator) {
        // The first child whose id and line match wins. addChild can add duplicates, and the later
        // ones are never returned here.
        for (CallTree child : children) {
            if (child.id == idLinePair.getId() && child.lineNumber == idLinePair.getLineNumber())
                return child;
        }
        CallTree child = creator.create(this, idLinePair);
        addChild(child);
        return child;
    }

    /**
     * Merges the node into the child with its id and line number; with deep set, its descendants
     * are merged in the same way.
     */
    public CallTree addOrMergeChild(CallTree tree, boolean deep, ChildCreator creator) {
        // The child gains the tree's value and count. For example, a child at 5/1 merged with 3/2
        // becomes 8/3.
        CallTree child = addOrGetChild(tree.getIdLinePair(), creator);
        child.merge(tree);
        if (deep) {
            // The tree's own children are walked, so equal pairs merge into the existing
            // grandchildren.
            for (CallTree grandChild : tree.children)
                child.addOrMergeChild(grandChild, true, creator);
        }
        return child;
    }

    /**
     * Adds the value and count of the other node; its children are not touched.
     */
    public void merge(CallTree tree) {
        addValue(tree.value, tree.count);
    }

    /**
     * This overwrites value and count, where merge adds to them.
     */
    public void copyAttributesFrom(CallTree tree) {
        value = tree.value;
        count = tree.count;
    }

    /**
     * Visits this node, then its children in order when preVisit returns true, then postVisit.
     */
    public void accept(TreeVisitor<?> visitor) {
        // postVisit runs even when preVisit returns false; only the children are skipped. Because
        // size is read on every pass, children added during the visit are visited too.
        if (visitor.preVisit(this)) {
            for (int i = 0; i < children.size(); i++)
                children.get(i).accept(visitor);
        }
        visitor.postVisit(this);
    }

    /**
     * Plain call trees carry no payloads.
     */
    public List<PayloadInfo> getPayloads() {
        // This returns null rather than an empty list, so callers must check for null.
        return null;
    }

    /**
     * One line for this node, indented by depth: method name (or id), line number, value and
     * count.
     */
    public String describe(LongKeyedMap<MethodDesc> methodDescs, int depth) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < depth; i++)
            builder.append("  ");
        MethodDesc methodDesc = methodDescs.get(id);
        builder.append(methodDesc == null ? String.valueOf(id) : methodDesc.getMethodName());
        return builder.append(':').append(lineNumber).append(' ').append(value).append('/').append(count).toString();
    }
}
