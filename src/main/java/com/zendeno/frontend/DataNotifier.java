package com.zendeno.frontend;

import com.zendeno.agent.probe.Probe;
import com.zendeno.agent.probe.SnapshotProbeContextImpl;
import com.zendeno.core.comm.Command;
import com.zendeno.core.comm.commands.CallStackData;
import com.zendeno.core.comm.commands.ProbeDescriptions;
import com.zendeno.core.comm.events.DataAvailableInfo;
import com.zendeno.core.comm.messages.ProbeDataUpdate;
import com.zendeno.core.comm.messages.ProbeSelection;
import com.zendeno.core.comm.messages.ProbeValueUpdate;
import com.zendeno.core.model.probes.ProfilingDataListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands the updates that the window reads from its session to the views that listen for them.
 */
public class DataNotifier {
    private final ProfilerWindow window;
    /**
     * Keyed by the exact class of an update. notify looks up data.getClass(), so a listener added
     * for a supertype gets none of its subclasses' updates.
     */
    private final Map<Class<?>, List<ProfilingDataListener>> listeners = new LinkedHashMap<>();
    /**
     * The event count of each probe at the last refresh, by probe name.
     */
    private final Map<String, Integer> eventCounts = new HashMap<>();
    private boolean pendingEvents;

    DataNotifier(ProfilerWindow window) {
        this.window = window;
    }

    /**
     * Whether the data comes from a snapshot file, which does not change, rather than a live agent.
     */
    public boolean isOfflineMode() {
        ProfilingSession session = window.getSession();
        // With no session open, the window counts as offline.
        return session == null || !session.isLive();
    }

    /**
     * The listener gets the updates of the class.
     */
    public void addListener(Class<?> type, ProfilingDataListener listener) {
        listeners.computeIfAbsent(type, t -> new ArrayList<>()).add(listener);
    }

    /** Views of the last session get no more updates. */
    void clearListeners() {
        listeners.clear();
        eventCounts.clear();
        pendingEvents = false;
    }

    /** Whether events arrived that were not acknowledged. */
    public boolean hasPendingEvents() {
        return pendingEvents;
    }

    public void acknowledgeEvents() {
        pendingEvents = false;
    }

    /**
     * Reads the session's probes and hands each a ProbeDataUpdate, then a ProbeValueUpdate.
     */
    public void refresh() {
        ProfilingSession session = window.getSession();
        // A session must be open: with none, this throws a NullPointerException.
        ProbeDescriptions descriptions = (ProbeDescriptions) session.execute(Command.GET_PROBE_DESCRIPTIONS);
        CallStackData callStacks = session.getCallStacks();
        for (Probe probe : descriptions.getProbes()) {
            // Every probe that a session describes must have a SnapshotProbeContextImpl context,
            // or this cast throws.
            SnapshotProbeContextImpl context = (SnapshotProbeContextImpl) probe.getContext();
            // a probe without meta data cannot show its events
            Map<String, ProbeSelection.Item> items = Map.of(probe.getName(), new ProbeSelection.Item(context.getMetaData() == null));
            notify(new ProbeDataUpdate(probe.getName(), context, callStacks, new ProbeSelection.Group(true, items)));
            // The first refresh only records a probe's count. Events are pending once a later
            // refresh finds more, e.g. 5 then 8. With 8 then 8 the flag keeps whatever value it
            // had. Only acknowledgeEvents or clearListeners resets it.
            Integer last = eventCounts.put(probe.getName(), context.getEvents().size());
            pendingEvents |= last != null && context.getEvents().size() > last;
        }
        // Sent once, after the data updates of all probes.
        notify(new ProbeValueUpdate());
    }

    private void notify(Object data) {
        DataAvailableInfo info = new DataAvailableInfo(this, data);
        // Iterates over a copy, so a listener may add listeners while it is notified without a
        // ConcurrentModificationException.
        for (ProfilingDataListener listener : new ArrayList<>(listeners.getOrDefault(data.getClass(), new ArrayList<>())))
            listener.profilingDataAvailable(info);
    }
}
