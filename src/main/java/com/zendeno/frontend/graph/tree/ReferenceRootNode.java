/*
 * Root list node of a reference model. It passes false to ReferenceListNode, creates
 * ReferenceChildNode children with null as the first argument and itself as the second, and
 * exposes its model cast to ReferenceModel.
 */
package com.zendeno.frontend.graph.tree;

import com.zendeno.frontend.views.heap.walker.references.model.ReferenceChildBase;
import com.zendeno.frontend.views.heap.walker.references.model.ReferenceListNode;
import com.zendeno.frontend.views.heap.walker.references.model.ReferenceModel;

public class ReferenceRootNode extends ReferenceListNode {

	public ReferenceRootNode(ReferenceModel model) {
		super(model, false);
	}

	@Override
	protected ReferenceChildBase createChildNode() {
		return new ReferenceChildNode(null, this);
	}

	public ReferenceModel getReferenceModel() {
		return (ReferenceModel) getModel();
	}
}
