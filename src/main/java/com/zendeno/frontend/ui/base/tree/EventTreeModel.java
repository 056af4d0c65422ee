package com.zendeno.frontend.ui.base.tree;

import com.zendeno.agent.probe.events.ProbeEvent;

/**
 * The model of a tree table of events of type T, which are read and shown under its lock.
 */
public abstract class EventTreeModel<T extends ProbeEvent> extends BaseTreeModel {
    /**
     * Final and never replaced, so every caller that synchronizes on getLock() shares one monitor.
     */
    private final Object lock = new Object();

    protected EventTreeModel(TreeTablePanel panel) {
        super(panel);
    }

    public Object getLock() {
        return lock;
    }
}
