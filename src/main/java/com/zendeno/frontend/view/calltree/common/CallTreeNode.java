package com.zendeno.frontend.view.calltree.common;

import com.zendeno.core.calltree.Backtraces;
import com.zendeno.core.data.CallTree;
import com.zendeno.core.data.IdLineNumberPair;
import com.zendeno.core.data.LineNumberKind;
import com.zendeno.core.data.MethodDesc;
import com.zendeno.core.data.NodeKind;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node of a call tree view: a node of the recorded call tree with its method, its time as a share
 * of the tree's total time, and its invocations.
 */
public class CallTreeNode extends DefaultMutableTreeNode {
    private final ProfilerModel model;
    private final long totalValue;
    private boolean highlighted;

    /**
     * @param totalValue the time to which the node's share refers
     */
    public CallTreeNode(CallTree callTree, ProfilerModel model, long totalValue) {
        // The user object is always a CallTree; getCallTree casts it back.
        super(callTree);
        this.model = model;
        this.totalValue = totalValue;
    }

    public CallTree getCallTree() {
        return (CallTree) getUserObject();
    }

    public MethodDesc getMethodDesc() {
        return model.getMethodDesc(getCallTree().getId());
    }

    public short getLineNumber() {
        return getCallTree().getLineNumber();
    }

    public Icon getNodeIcon() {
        return getMethodDesc() == null ? NodeIcons.FALLBACK_ICON : NodeIcons.METHOD_ICON;
    }

    public String getText() {
        MethodDesc method = getMethodDesc();
        // The recursion id is checked before any name, so it always shows as recursive calls.
        if (getCallTree().getId() == Backtraces.RECURSION_ID)
            return "Recursive calls";
        if (method == null)
            return "Method " + getCallTree().getId();
        // Methods of synthetic class nodes show the text of their line number instead of a
        // description.
        return method.getClassDesc() != null && method.getClassDesc().getKind() == NodeKind.SYNTHETIC_NODE
                ? LineNumberKind.toText(getLineNumber()) : method.getDescription();
    }

    /**
     * The text with the markup of jide's StyledLabelBuilder.
     */
    public String getStyledText() {
        CallTree tree = getCallTree();
        // A total of 0 gives a share of 0 instead of a division by zero; 30 of 120 gives 25.0%.
        double share = totalValue == 0 ? 0 : 100.0 * tree.getValue() / totalValue;
        // Values are divided by 1,000,000 and truncated to whole ms; braces in the text are
        // escaped because they are StyledLabelBuilder markup.
        return String.format("{%.1f%%:b} - %,d ms - %,d inv. %s", share, tree.getValue() / 1000000, tree.getCount(),
                getText().replace("{", "\\{").replace("}", "\\}"));
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    /**
     * The method ids and line numbers from below the root of the recorded tree to this node.
     */
    public List<IdLineNumberPair> getIdPath() {
        List<IdLineNumberPair> path = new ArrayList<>();
        // The loop stops at the node without a parent, so the root itself is never in the path.
        for (CallTree tree = getCallTree(); tree.getParent() != null; tree = tree.getParent())
            path.add(tree.getIdLinePair());
        // Collected from the node upwards, so it is reversed to run from the top down.
        Collections.reverse(path);
        return path;
    }
}
