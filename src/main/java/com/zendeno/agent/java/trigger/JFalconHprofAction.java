/*
 * Trigger action that has the agent write an hprof dump and adds the resulting file as a snapshot
 * under this action's name and event id.
 */
package com.zendeno.agent.java.trigger;

import com.zendeno.agent.Agent;
import com.zendeno.agent.java.JFalconRecorder;

import java.io.File;

public class JFalconHprofAction extends ArtifactAction {
	
	public JFalconHprofAction(String snapshotName, boolean inbox) {
		super(snapshotName, inbox);
	}
	
	public JFalconHprofAction() {
		
	}

	public void execute() {
		// The dump runs on a separate daemon thread, so execute returns at once and the snapshot
		// is added later, or not at all if the dump fails.
		Thread hprofThread = new Thread("_zendeno_hprof") {
			public void run() {
				String filename = Agent.triggerHprofDump(null, true, true);
				// null when the dump failed, which the agent has reported
				if (filename != null) {
					File hprofFile = new File(filename);
					JFalconRecorder.addSnapshot(hprofFile, getSnapshotName(), getEventId(), 2);
				}
			}
		};
		hprofThread.setDaemon(true);
		hprofThread.start();
	}
}
