/*
 * Trigger action that starts a JVMTI recording with parameters it stores and serializes itself,
 * under the snapshot name and event id of ArtifactAction.
 */
package com.zendeno.agent.java.trigger;

import com.zendeno.agent.java.JFalconRecorder;
import com.zendeno.agent.java.JvmtiRecordParameters;
import com.zendeno.agent.util.PointerDataInput;
import com.zendeno.agent.util.PointerDataOutput;

import java.io.IOException;

public class JFalconRecordDataAction extends ArtifactAction {

	private JvmtiRecordParameters jvmtiRecordParameters = new JvmtiRecordParameters();
	
	public JFalconRecordDataAction(String snapshotName, boolean inbox) {
		super(snapshotName, inbox);
	}
	
	public JFalconRecordDataAction() {
		
	}

	public void read(PointerDataInput is) throws IOException {
		// The parameter block follows the base fields in both read and write, so it must stay last
		// in each.
		super.read(is);
		jvmtiRecordParameters.readCustom(is, 37);
	}
	
	public void write(PointerDataOutput os, int j_version) throws IOException {
		super.write(os, j_version);
		jvmtiRecordParameters.writeCustom(os, j_version);
	}
	
	public JvmtiRecordParameters getJvmtiRecordParameters() {
		return jvmtiRecordParameters;
	}

	public void execute() {
		// Uses the same parameters object that getJvmtiRecordParameters hands out, so changes made
		// through it apply to the next execute.
		JFalconRecorder.recordJvmti(getEventId(), getSnapshotName(), jvmtiRecordParameters);
	}

}
