/*
 * Trigger action that writes a thread dump to a temporary file and adds that file as a snapshot,
 * all on the calling thread.
 */
package com.zendeno.agent.java.trigger;

import com.zendeno.agent.java.DumpCreator;
import com.zendeno.agent.java.DumpCreator$AccessibleByteArrayOutputStream;
import com.zendeno.agent.java.JFalconRecorder;
import com.zendeno.agent.java.JavaCommunication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class JFalconThreadDumpAction extends ArtifactAction {

	public JFalconThreadDumpAction(String snapshotName, boolean inbox) {
		super(snapshotName, inbox);
	}
	
	public JFalconThreadDumpAction() {
		
	}

	public void execute() {
		try {
			File tdumpFile = File.createTempFile("jfal", ".txt");
			DumpCreator$AccessibleByteArrayOutputStream bos = DumpCreator.threadDump();
			FileOutputStream fos = new FileOutputStream(tdumpFile);
			// Only the first size() bytes of the buffer hold dump data, so the write stops there.
			fos.write(bos.getBuffer(), 0, bos.size());
			fos.close();
			JFalconRecorder.addSnapshot(tdumpFile, getSnapshotName(), getEventId(), 3);
		} catch (IOException ex) {
			// An I/O failure is reported, and no snapshot is added.
			JavaCommunication.reportThrowable("could not store thread dump", ex, false);
		}
	}
}
