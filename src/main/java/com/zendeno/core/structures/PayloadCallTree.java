package com.zendeno.core.structures;

import com.zendeno.core.data.CallTree;
import com.zendeno.core.data.IdLineNumberPair;

import java.util.ArrayList;
import java.util.List;

/**
 * A call tree node with the payloads (probe data such as SQL statements) recorded in its call.
 */
public class PayloadCallTree extends CallTree {
    /**
     * Capacity 0, so a node without payloads allocates no backing array.
     */
    private final List<PayloadInfo> payloads = new ArrayList<PayloadInfo>(0);
    /**
     * The nodes of the source tree that an aggregated tree collapsed into this node.
     */
    private List<CallTree> sourceTrees;

    public PayloadCallTree(long id, short lineNumber) {
        super(id, lineNumber);
    }

    @Override
    public CallTree newNode(long id, short lineNumber) {
        // Children created through newNode are PayloadCallTree nodes, which the cast in
        // addOrGetPayloadChild needs.
        return new PayloadCallTree(id, lineNumber);
    }

    @Override
    public List<PayloadInfo> getPayloads() {
        return payloads;
    }

    public void addPayload(PayloadInfo payload) {
        payloads.add(payload);
    }

    public PayloadCallTree addOrGetPayloadChild(IdLineNumberPair idLinePair, ChildCreator creator) {
        // Throws ClassCastException if the child found or made is not a PayloadCallTree.
        return (PayloadCallTree) addOrGetChild(idLinePair, creator);
    }

    public void addSourceTree(CallTree tree) {
        // Created lazily; null until the first source tree is added.
        if (sourceTrees == null)
            sourceTrees = new ArrayList<CallTree>(1);
        sourceTrees.add(tree);
    }
}
