/*
 * Holds the removal state of a call tree view and produces copies of a tree without the removed
 * nodes. add and restore copy the node list, replace the state with one that keeps the old
 * options, and then run every listener. apply copies the tree recursively, leaving out matching
 * nodes and their subtrees, and subtracts their time from each ancestor.
 */
package com.zendeno.frontend.view.calltree.common.removal;

import com.zendeno.core.data.CallTree;
import com.zendeno.core.data.IdLineNumberPair;

import java.util.ArrayList;
import java.util.List;

/**
 * The nodes removed from a call tree view. Each change makes a new RemovalState and tells the
 * listeners.
 */
public class RemovedNodes {
    private RemovalState state = new RemovalState();
    private final List<Runnable> listeners = new ArrayList<>();

    public RemovalState getState() {
        return state;
    }

    public void add(RemovedNode node) {
        // Works on a copy, so the RemovalState already handed out keeps its list.
        List<RemovedNode> nodes = new ArrayList<>(state.getNodes());
        nodes.add(node);
        setNodes(nodes);
    }

    public void restore(List<RemovedNode> restored) {
        List<RemovedNode> nodes = new ArrayList<>(state.getNodes());
        // removeAll compares with equals and drops every entry equal to a restored node,
        // duplicates included.
        nodes.removeAll(restored);
        setNodes(nodes);
    }

    private void setNodes(List<RemovedNode> nodes) {
        state = new RemovalState(nodes, state.getOptions());
        // Listeners run after the state has been replaced, so they read the new one.
        for (Runnable listener : listeners)
            listener.run();
    }

    public void addListener(Runnable listener) {
        listeners.add(listener);
    }

    /**
     * A copy of the tree without the removed nodes; the time of a removed node is taken from its
     * callers.
     */
    public static CallTree apply(CallTree root, List<RemovedNode> nodes) {
        CallTree copy = root.newNode(root.getId(), root.getLineNumber());
        copy.copyAttributesFrom(root);
        copyChildren(root, copy, new ArrayList<>(), nodes);
        return copy;
    }

    private static long copyChildren(CallTree source, CallTree target, List<IdLineNumberPair> path, List<RemovedNode> nodes) {
        long removed = 0;
        for (int i = 0; i < source.getChildCount(); i++) {
            CallTree child = source.getChild(i);
            // The path grows with each child and so matches CallTreeNode.getIdPath, which leaves
            // out the root.
            path.add(child.getIdLinePair());
            if (isRemoved(child, path, nodes)) {
                removed += child.getValue();
            } else {
                CallTree copy = child.newNode(child.getId(), child.getLineNumber());
                copy.copyAttributesFrom(child);
                target.addChild(copy);
                removed += copyChildren(child, copy, path, nodes);
            }
            // Popped in both branches, so the path again ends at the parent.
            path.remove(path.size() - 1);
        }
        // Removed time comes back from every depth, so each ancestor loses it: with root 100, A 60
        // and a removed B 10 under A, A becomes 50 and root becomes 90. The result is clamped at
        // zero.
        target.setValue(Math.max(0, target.getValue() - removed));
        return removed;
    }

    private static boolean isRemoved(CallTree tree, List<IdLineNumberPair> path, List<RemovedNode> nodes) {
        for (RemovedNode node : nodes) {
            // SUB_TREE matches one exact call path; any other mode removes every node that has the
            // method's id.
            if (node.getMode() == RemoveMode.SUB_TREE ? node.getPath().equals(path)
                    : node.getNode().getCallTree().getId() == tree.getId())
                return true;
        }
        return false;
    }
}
