/*
 * Builds a small call tree by hand and checks three things on it: backtrace merging for a
 * recursive method, the time values left after RemovedNodes.apply, and the equality of
 * HiddenNodeWrapper instances. Id 3 is the method w, which appears three times: under a, inside
 * itself, and under b.
 */
package com.zendeno.frontend.view.calltree.common;

import com.zendeno.core.calltree.Backtraces;
import com.zendeno.core.data.CallTree;
import com.zendeno.frontend.hidden.HiddenNodeWrapper;
import com.zendeno.frontend.view.calltree.common.removal.RemoveMode;
import com.zendeno.frontend.view.calltree.common.removal.RemovedNode;
import com.zendeno.frontend.view.calltree.common.removal.RemovedNodes;
import org.junit.jupiter.api.Test;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class RemovalAndBacktracesTest {
    // root > main (did not end) > a 100 > w 60 > (w 10, leaf 5); main > b 50 > w 30
    final CallTree root = node(0, 0);
    /**
     * main's value is 0, so the totals come from its children alone.
     */
    final CallTree main = add(root, node(1, 0));
    final CallTree a = add(main, node(2, 100));
    final CallTree w = add(a, node(3, 60));
    final CallTree inner = add(w, node(3, 10));
    final CallTree leaf = add(w, node(5, 5));
    final CallTree b = add(main, node(4, 50));
    final CallTree bw = add(b, node(3, 30));
    final ProfilerModel model = new ProfilerModel(root, Map.of());

    @Test
    void recursiveCallsAreOneNodeAndCountOnceInTheTotal() {
        // Merges every call of method 3.
        Backtraces.MergedNode backtraces = Backtraces.calculate(root, 3, true);
        // The total is 60 + 30 = 90. The inner recursive call's 10 lies inside the outer 60, so it
        // is counted once.
        assertEquals(90, backtraces.getCallTree().getValue());
        // The outer w's self time is 60 - 10 - 5 = 45. Adding the inner 10 and b's 30 gives 85.
        assertEquals(45 + 10 + 30, backtraces.getSelfNode().getCallTree().getValue());
        assertEquals(3, backtraces.getCallSiteCount());
        assertEquals("3", backtraces.getMethodKey());
        assertEquals(Backtraces.RECURSION_ID, backtraces.getCallTree().getChild(1).getId());
        // The recursive call forms its own child with the special RECURSION_ID and keeps its value
        // of 10.
        assertEquals(10, backtraces.getCallTree().getChild(1).getValue());
    }

    @Test
    void removedNodesTakeTheirTimeFromTheirCallers() {
        // ALL_INVOCATIONS removes every node of method 3, along with the leaf under w. This leaves
        // a at 100 - 60 = 40 and b at 50 - 30 = 20, both with no children.
        CallTree withoutW = RemovedNodes.apply(root, List.of(new RemovedNode(new CallTreeNode(bw, model, 0), List.of(), RemoveMode.ALL_INVOCATIONS)));
        CallTree copyOfMain = withoutW.getChild(0);
        assertEquals(List.of(40L, 0, 20L, 0), List.of(copyOfMain.getChild(0).getValue(), copyOfMain.getChild(0).getChildCount(),
                copyOfMain.getChild(1).getValue(), copyOfMain.getChild(1).getChildCount()));
        assertEquals(0, copyOfMain.getValue());
        // SUB_TREE with a's id path removes only a, so b (id 4) is main's only child.
        CallTree withoutA = RemovedNodes.apply(root, List.of(new RemovedNode(new CallTreeNode(a, model, 0),
                new CallTreeNode(a, model, 0).getIdPath(), RemoveMode.SUB_TREE)));
        assertEquals(4, withoutA.getChild(0).getChild(0).getId());
        assertEquals(1, withoutA.getChild(0).getChildCount());
        // The total after removing w is the 40 left in a plus the 20 left in b.
        assertEquals(40 + 20, ProfilerModel.getTotalValue(withoutW));
    }

    @Test
    void hiddenNodesOfOneMethodAreEqual() {
        // Two nodes of method 3, wrapped with different flags, are equal, so the set holds one
        // element.
        assertEquals(1, new HashSet<>(List.of(new HiddenNodeWrapper(new CallTreeNode(w, model, 0), false),
                new HiddenNodeWrapper(new CallTreeNode(bw, model, 0), true))).size());
    }

    /**
     * Each node records one call with the given value.
     */
    static CallTree node(long id, long value) {
        CallTree tree = new CallTree(id, (short) 0);
        tree.addValue(value, 1);
        return tree;
    }

    static CallTree add(CallTree parent, CallTree child) {
        parent.addChild(child);
        return child;
    }
}
