package com.zendeno.frontend.views.probes.probeevents.columns;

import com.zendeno.core.comm.Command;
import com.zendeno.core.comm.commands.ThreadDescriptions;
import com.zendeno.core.data.ThreadInfo;
import com.zendeno.agent.probe.events.ProbeEvent;
import com.zendeno.frontend.ProfilerWindow;
import com.zendeno.frontend.ui.base.tree.TreeTableColumn;

import java.util.HashMap;
import java.util.Map;

/**
 * The thread of an event, by the names of the session's threads, which are read again for a
 * thread that is not known yet.
 */
public class EventThreadColumn extends TreeTableColumn<ProbeEvent> {
    private final ProfilerWindow window;
    private final Map<Long, String> names = new HashMap<>();

    public EventThreadColumn(ProfilerWindow window) {
        super("Thread");
        this.window = window;
    }

    /**
     * Names, once read, are kept. Only an unknown thread id makes the session be asked again.
     */
    public Object getValue(ProbeEvent event) {
        if (!names.containsKey(event.getThreadId())) {
            for (ThreadInfo thread : ((ThreadDescriptions) window.getSession().execute(Command.THREAD_DESCRIPTIONS)).getThreads())
                names.put(thread.getThreadId(), thread.getName());
            // A thread the session does not know gets a name like "thread 42", which is cached so
            // it is not asked again.
            names.putIfAbsent(event.getThreadId(), "thread " + event.getThreadId());
        }
        return names.get(event.getThreadId());
    }
}
