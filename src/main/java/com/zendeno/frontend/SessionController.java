package com.zendeno.frontend;

import com.zendeno.config.data.types.ObjectDataType;
import com.zendeno.core.comm.Command;
import com.zendeno.core.comm.commands.TelemetryData;
import com.zendeno.core.comm.data.AllocationTreeData;
import com.zendeno.core.data.ArrayKind;
import com.zendeno.core.data.HeapAggregate;
import com.zendeno.core.data.results.TotalHeapUsage;
import com.zendeno.core.model.CallStackOptions;
import com.zendeno.core.model.options.LivenessType;
import com.zendeno.frontend.allocation.ObjectView;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Loads the heap data of the window's session for its views of objects: the heap histogram and
 * the heap usage of the telemetry.
 */
public class SessionController {
    private final ProfilerWindow window;
    private TotalHeapUsage heapUsage = new TotalHeapUsage();
    private TelemetryData.TelemetryEntry lastSample;

    SessionController(ProfilerWindow window) {
        this.window = window;
    }

    public boolean isLoaded() {
        return window.getSession() != null;
    }

    /**
     * Reads the heap histogram and the telemetry again, into the views of objects that have been
     * shown.
     */
    public void loadData() {
        ProfilingSession session = window.getSession();
        // Needs a session: call only when isLoaded() is true.
        heapUsage = (TotalHeapUsage) session.execute(Command.HEAP_HISTOGRAM);
        List<TelemetryData.TelemetryEntry> samples = ((TelemetryData) session.execute(Command.TELEMETRY_DATA)).getEntries();
        // Only the newest telemetry sample is kept; it stays null when the telemetry holds no
        // entries.
        lastSample = samples.isEmpty() ? null : samples.get(samples.size() - 1);
        // The resolver must be set before the views load, because the name column resolves class
        // names through it.
        window.getHeapSettings().setResolver(heapUsage.getMethodInfos());
        // Only views registered so far are refreshed; a view registered later loads when it is
        // first shown.
        for (ObjectView<?> view : window.getViewRegistry().getViews())
            view.loadFrom(this);
    }

    /**
     * @param liveness not used: the heap histogram holds the objects on the heap
     */
    public Set<HeapAggregate> getObjects(ObjectDataType type, LivenessType liveness) {
        return heapUsage.getAggregates();
    }

    /** The loaded classes of objects that are of one of the types. */
    public List<Object> findObjects(Class<?>[] types) {
        // Keeps the aggregates that are instances of any of the types. An empty array yields an
        // empty list.
        return heapUsage.getAggregates().stream().filter(o -> Arrays.stream(types).anyMatch(t -> t.isInstance(o))).map(o -> (Object) o).toList();
    }

    /** Whether the loaded data holds arrays. */
    public boolean hasArrayAllocations() {
        // Any aggregate kind other than INSTANCE and CLASS counts as an array.
        return heapUsage.getAggregates().stream().anyMatch(o -> o.getType() != ArrayKind.INSTANCE && o.getType() != ArrayKind.CLASS);
    }

    /** A live agent records allocations at the options' rate from now on. */
    public void applyOptions(CallStackOptions options) {
        // The options are stored even without a session. The rate goes to the agent only for a
        // live session.
        window.getSessionConf().setAllocationOptions(options);
        if (isLoaded() && window.getSession().isLive())
            window.getSession().execute(Command.ALLOCATIONS, new AllocationTreeData.Rate(options.getRate()));
    }

    /** The last telemetry sample that was loaded, null if there is none. */
    public TelemetryData.TelemetryEntry getLastSample() {
        return lastSample;
    }
}
