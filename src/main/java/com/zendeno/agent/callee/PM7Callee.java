/*
 * Static enter, exit and exception hooks each forward to the probe held in the static field,
 * returning at once while it is null; any Throwable from the probe call goes to that probe's
 * handleThrowable.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.h.b;

public final class PM7Callee {

	/**
	 * A null value turns every hook into a no-op, and each hook reads it once, so a new assignment
	 * applies from the next hook call on.
	 */
	public static com.zendeno.agent.probe.h.a probe;

	public static void __ejt_i_exit_method(Object result, Class<?> probeClass, Object context, int methodId) throws Throwable {
		// Snapshot the field so a concurrent reset cannot null it between check and call
		com.zendeno.agent.probe.h.a probe = PM7Callee.probe;
		if (probe == null) {
			return;
		}
		try {
			probe.methodExit(result, probeClass, (b) context, methodId);
		} catch (Throwable ex) {
			probe.handleThrowable(ex);
		}
	}

	public static void __ejt_i_exception_method(Throwable thrown, Class<?> probeClass, Object context, int methodId) throws Throwable {
		com.zendeno.agent.probe.h.a probe = PM7Callee.probe;
		if (probe == null) {
			return;
		}
		try {
			probe.methodException(thrown, probeClass, (b) context, methodId);
		} catch (Throwable ex) {
			probe.handleThrowable(ex);
		}
	}

	public static void __ejt_i_enter_method(Class<?> probeClass, Object context, Object target, Object arguments, int methodId) throws Throwable {
		com.zendeno.agent.probe.h.a probe = PM7Callee.probe;
		if (probe == null) {
			return;
		}
		try {
			// The casts of context to b and arguments to Object[] run inside the try, so a failed
			// cast is also passed to handleThrowable.
			probe.methodEnter(probeClass, (b) context, target, (Object[]) arguments, methodId);
		} catch (Throwable ex) {
			probe.handleThrowable(ex);
		}
	}
}
