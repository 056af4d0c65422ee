package com.zendeno.frontend.view.calltree.analysis.elements;

import com.zendeno.core.data.CallTree;
import com.zendeno.core.data.MethodDesc;
import com.zendeno.frontend.ProfilerWindow;
import com.zendeno.frontend.view.calltree.common.CallTreeNode;
import com.zendeno.frontend.view.calltree.common.NodeIcons;
import com.zendeno.frontend.view.calltree.common.ProfilerModel;

import javax.swing.Icon;

/**
 * A node of the recorded call tree whose method is analysed; methods are named by keys, their ids
 * as text.
 */
public class CallTreeElement extends StatisticsElement {
    private final ProfilerModel model;
    private final String timeLabel;

    /**
     * @param timeLabel when a live agent's tree was read, null for a snapshot's
     */
    public CallTreeElement(CallTreeNode node, ProfilerModel model, ViewElement parentElement, String timeLabel) {
        super(node, parentElement);
        this.model = model;
        this.timeLabel = timeLabel;
    }

    /**
     * The allocations recorded in the node's calls; null, since the agent's call tree has none.
     */
    public String getAllocationText(ProfilerWindow frontend) {
        return null;
    }

    @Override
    public String getTimeLabel() {
        return timeLabel;
    }

    public CallTree getRoot() {
        return getNodeDescriptor().getCallTree();
    }

    public String getTitle() {
        return getNodeDescriptor().getText();
    }

    public String getMethodName(String key) {
        MethodDesc method = model.getMethodDesc(Long.parseLong(key));
        return method == null ? key : method.getDescription();
    }

    public Icon getMethodIcon(String key) {
        return model.getMethodDesc(Long.parseLong(key)) == null ? null : NodeIcons.METHOD_ICON;
    }
}
