/*
 * One shared instance holds the session settings and a property change channel. Views register
 * listeners on the channel, and code that changes the state their actions depend on calls
 * refreshActions to tell them.
 */
package com.zendeno.app;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * What the whole application shares.
 */
public class ProfilerContext {
    private static final ProfilerContext INSTANCE = new ProfilerContext();

    private final PropertyChangeSupport actions = new PropertyChangeSupport(this);
    private final SessionSettings sessionSettings = new SessionSettings();

    public static ProfilerContext getInstance() {
        return INSTANCE;
    }

    public SessionSettings getSessionSettings() {
        return sessionSettings;
    }

    /**
     * Tells the views that the state that their actions depend on changed.
     */
    public void refreshActions() {
        // The old value null and the new value TRUE differ, so PropertyChangeSupport fires on
        // every call; equal non-null values would be dropped.
        actions.firePropertyChange("actions", null, Boolean.TRUE);
    }

    public void addActionListener(PropertyChangeListener listener) {
        actions.addPropertyChangeListener(listener);
    }

    public void removeActionListener(PropertyChangeListener listener) {
        actions.removePropertyChangeListener(listener);
    }
}
