package com.zendeno.core.calltree;

import com.zendeno.core.data.CallTree;
import com.zendeno.core.data.IdLineNumberPair;

/**
 * The backtraces of a method: the call stacks of all its calls in a call tree, inverted (the
 * callers are the children) and merged, with the total or the self time of the calls.
 */
public class Backtraces {
    /** The id of the node that stands for the callers above a recursive call of the method. */
    public static final long RECURSION_ID = -2;

    public static class MergedNode implements AnalysisResult {
        private final long methodId;
        private final CallTree totalTree;
        private final CallTree selfTree;
        private int callSiteCount;
        private String methodKey;

        MergedNode(long methodId, boolean self) {
            this.methodId = methodId;
            totalTree = new CallTree(methodId, (short) 0);
            selfTree = self ? new CallTree(methodId, (short) 0) : null;
        }

        public CallTree getCallTree() {
            return totalTree;
        }

        /**
         * The backtraces with the self times of the calls; only when calculated in self mode.
         */
        public AnalysisNode getSelfNode() {
            // The lambda returns selfTree as it is, so without self mode the node's call tree is
            // null.
            return () -> selfTree;
        }

        public int getCallSiteCount() {
            return callSiteCount;
        }

        /**
         * The key (the id as text) of the method when it calls itself, else null.
         */
        public String getMethodKey() {
            return methodKey;
        }

        private void add(CallTree call) {
            callSiteCount++;
            // Self is the call's value minus that of its children: a call of 100 with children of
            // 30 and 20 has a self of 50.
            long self = call.getValue();
            for (int i = 0; i < call.getChildCount(); i++)
                self -= call.getChild(i).getValue();
            // the total of a recursive call is a part of the total of the outer call
            boolean recursive = addAlongPath(totalTree, call, call.getValue(), true);
            if (selfTree != null)
                addAlongPath(selfTree, call, self, false);
            if (recursive)
                methodKey = String.valueOf(methodId);
        }

        /**
         * Adds the value to the callers of the call up to the root, or up to an outer call of the
         * method, whose callers are then one recursion node. Returns whether there was one.
         */
        private boolean addAlongPath(CallTree target, CallTree call, long value, boolean outerOnly) {
            CallTree node = target;
            // The walk stops below the call tree's root, the node without a parent, so the root
            // never shows up as a caller.
            for (CallTree caller = call.getParent(); caller != null && caller.getParent() != null; caller = caller.getParent()) {
                boolean recursion = caller.getId() == methodId;
                // The first caller with the method's id becomes the single RECURSION_ID node, and
                // the callers above it are not added.
                node = node.addOrGetChild(recursion ? new IdLineNumberPair(RECURSION_ID, (short) 0) : caller.getIdLinePair(),
                        CallTree.CHILD_CREATOR);
                node.addValue(value, call.getCount());
                if (recursion) {
                    // In total mode the root skips the recursive call, because the outer call
                    // already counts its total. Self times never overlap, so self mode adds them.
                    if (!outerOnly)
                        target.addValue(value, call.getCount());
                    return true;
                }
            }
            target.addValue(value, call.getCount());
            return false;
        }
    }

    /**
     * @param self whether the backtraces with the self times are calculated too
     */
    public static MergedNode calculate(CallTree root, long methodId, boolean self) {
        MergedNode result = new MergedNode(methodId, self);
        collect(root, result);
        return result;
    }

    private static void collect(CallTree tree, MergedNode result) {
        for (int i = 0; i < tree.getChildCount(); i++) {
            CallTree child = tree.getChild(i);
            // The walk also descends into a matching child, so recursive calls inside it are added
            // as calls of their own.
            if (child.getId() == result.methodId)
                result.add(child);
            collect(child, result);
        }
    }
}
