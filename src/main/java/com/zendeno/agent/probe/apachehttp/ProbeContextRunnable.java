/*
 * Wraps a Runnable so that the current thread's HttpClientProbe holds the given AsyncSite while
 * the task runs, then resets it to null even if the task throws.
 */
package com.zendeno.agent.probe.apachehttp;

class ProbeContextRunnable implements Runnable {

	private final com.zendeno.agent.probe.AsyncSite probeContext;
	private final Runnable task;

	public ProbeContextRunnable(com.zendeno.agent.probe.AsyncSite probeContext, Runnable task) {
		this.probeContext = probeContext;
		this.task = task;
	}

	public void run() {
		HttpClientProbe probe = ApacheHttpSupport.getThreadState();
		probe.probeContext = probeContext;
		try {
			task.run();
		} finally {
			probe.probeContext = null;
		}
	}
}
