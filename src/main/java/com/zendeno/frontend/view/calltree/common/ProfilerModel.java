package com.zendeno.frontend.view.calltree.common;

import com.zendeno.core.calltree.Backtraces;
import com.zendeno.core.data.CallTree;
import com.zendeno.core.data.MethodDesc;
import com.zendeno.core.data.analysis.ViewOptions;
import com.zendeno.core.data.analysis.request.CallTreeRequest;
import com.zendeno.core.data.analysis.request.CallTreeResult;
import com.zendeno.frontend.view.calltree.common.removal.RemovedNode;
import com.zendeno.frontend.view.calltree.common.removal.RemovedNodes;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The call tree that the agent recorded, with the names of its method ids, and the analyses of it.
 */
public class ProfilerModel {
    private final CallTree rootTree;
    /**
     * Keyed by int: getMethodDesc looks up the id cast to int, so only its low 32 bits count.
     */
    private final Map<Integer, String> names;
    private final Map<Long, MethodDesc> methodDescs = new HashMap<>();

    public ProfilerModel(CallTree rootTree, Map<Integer, String> names) {
        this.rootTree = rootTree;
        this.names = names;
    }

    public CallTree getRootTree() {
        return rootTree;
    }

    /**
     * The time of the calls in the tree: a call that did not end in the recording has none of its
     * own, so its callees' time counts.
     */
    public static long getTotalValue(CallTree tree) {
        // A positive value is taken as it is and the children are not added; a value of 0 with
        // children of 30 and 20 gives 50.
        if (tree.getValue() > 0)
            return tree.getValue();
        long total = 0;
        for (int i = 0; i < tree.getChildCount(); i++)
            total += getTotalValue(tree.getChild(i));
        return total;
    }

    /**
     * Null for an id without a name, such as the root's.
     */
    public MethodDesc getMethodDesc(long id) {
        String name = names.get((int) id);
        // The description is made once per id and cached, so repeated calls give the same
        // MethodDesc.
        return name == null ? null : methodDescs.computeIfAbsent(id, key -> new MethodDesc(id, name, "", null));
    }

    /**
     * The backtraces of a method in the tree without the removed nodes.
     *
     * @param removedNodes the RemovedNodes of the view
     */
    public CallTreeResult calculateBacktraces(CallTreeRequest request, List<RemovedNode> removedNodes, CallTree rootTree,
                                              long methodId, boolean self, ViewOptions options) {
        // The backtraces are computed on a copy without the removed nodes; the passed tree is left
        // unchanged.
        return new CallTreeResult(Backtraces.calculate(RemovedNodes.apply(rootTree, removedNodes), methodId, self));
    }
}
