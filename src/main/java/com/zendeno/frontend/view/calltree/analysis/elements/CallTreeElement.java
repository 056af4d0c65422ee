package com.zendeno.frontend.view.calltree.analysis.elements;

import com.zendeno.core.comm.Command;
import com.zendeno.core.comm.data.AllocationTreeData;
import com.zendeno.core.data.CallTree;
import com.zendeno.core.data.MethodDesc;
import com.zendeno.frontend.ProfilerWindow;
import com.zendeno.frontend.view.calltree.common.CallTreeNode;
import com.zendeno.frontend.view.calltree.common.NodeIcons;
import com.zendeno.frontend.view.calltree.common.ProfilerModel;

import java.util.Map;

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
     * The number and size of the allocations recorded in the node's calls, null if none were.
     */
    public String getAllocationText(ProfilerWindow frontend) {
        // Counts and sizes are summed over all classes: 2 and 3 allocations of 40 and 60 bytes
        // give "5 allocations, 100 bytes".
        long count = 0;
        long size = 0;
        for (long[] values : getAllocations(frontend).values()) {
            count += values[0];
            size += values[1];
        }
        // Returns null only when the count is 0, whatever the summed size.
        return count == 0 ? null : count + (count == 1 ? " allocation, " : " allocations, ") + size + " bytes";
    }

    /**
     * The number and size in bytes of the objects of each class whose recorded call stack passes
     * through the node's call path, of all liveness: the snapshot's, or what a live agent has
     * recorded so far.
     */
    public Map<String, long[]> getAllocations(ProfilerWindow frontend) {
        // Every call runs the command on the session again; the cast requires ALLOCATIONS to
        // answer with AllocationTreeData.
        return ((AllocationTreeData) frontend.getSession().execute(Command.ALLOCATIONS)).getClasses(getPath());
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
        // The key must parse as a long, else NumberFormatException is thrown; an id without a name
        // is shown as the key itself.
        MethodDesc method = model.getMethodDesc(Long.parseLong(key));
        return method == null ? key : method.getDescription();
    }

    public Icon getMethodIcon(String key) {
        // Unnamed ids get no icon here, where CallTreeNode gives them the fallback icon.
        return model.getMethodDesc(Long.parseLong(key)) == null ? null : NodeIcons.METHOD_ICON;
    }
}
