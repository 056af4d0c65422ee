package com.zendeno.core.comm;

import com.zendeno.agent.io.Streamable;
import com.zendeno.core.comm.commands.CallStackData;
import com.zendeno.core.comm.commands.ClassInfo;
import com.zendeno.core.comm.commands.CommandResult;
import com.zendeno.core.comm.commands.MethodStatistics;
import com.zendeno.core.comm.commands.MonitorEventData;
import com.zendeno.core.comm.commands.ProbeDescriptions;
import com.zendeno.core.comm.commands.ProbeRecording;
import com.zendeno.core.comm.commands.ProbeTelemetriesData;
import com.zendeno.core.comm.commands.TelemetryData;
import com.zendeno.core.comm.commands.ThreadDescriptions;
import com.zendeno.core.comm.data.AllocationTreeData;
import com.zendeno.core.comm.data.CpuCallTreeData;
import com.zendeno.core.data.results.TotalHeapUsage;

import java.util.function.Supplier;

/**
 * What the frontend asks a snapshot file or a live agent; each command has its own kind of result.
 * A snapshot file holds the results in this order, all but that of PROBE_RECORDING, which only a
 * live agent answers.
 */
public enum Command {
    /**
     * The class comment says a snapshot file holds the results in this order, so moving or
     * inserting a constant changes what a file must contain.
     */
    GET_CLASSES(ClassInfo::new),
    THREAD_DESCRIPTIONS(ThreadDescriptions::new),
    TELEMETRY_DATA(TelemetryData::new),
    GET_PROBE_DESCRIPTIONS(ProbeDescriptions::new),
    GET_PROBE_TELEMETRIES_DATA(ProbeTelemetriesData::new),
    METHOD_STATISTICS(MethodStatistics::new, MethodStatistics.Switch::new),
    HEAP_HISTOGRAM(TotalHeapUsage::new),
    CALL_STACKS(CallStackData::new),
    MONITOR_EVENTS(MonitorEventData::new),
    CPU_CALL_TREE(CpuCallTreeData::new),
    PROBE_RECORDING(ProbeRecording::new, ProbeRecording.Request::new),
    ALLOCATIONS(AllocationTreeData::new, AllocationTreeData.Rate::new);

    private final Supplier<CommandResult> resultFactory;
    private final Supplier<Streamable> argumentFactory;

    Command(Supplier<CommandResult> resultFactory) {
        // Commands without an argument have a null factory, and createArgument throws
        // NullPointerException for them.
        this(resultFactory, null);
    }

    Command(Supplier<CommandResult> resultFactory, Supplier<Streamable> argumentFactory) {
        this.resultFactory = resultFactory;
        this.argumentFactory = argumentFactory;
    }

    public String getName() {
        // The name that goes to the agent is the constant's name, so renaming a constant changes
        // what the agent receives.
        return name();
    }

    /**
     * An empty result of this command, to be read.
     */
    public CommandResult createResult() {
        // Every call returns a new, empty result.
        return resultFactory.get();
    }

    /**
     * An empty argument of this command, to be read.
     */
    public Streamable createArgument() {
        return argumentFactory.get();
    }
}
