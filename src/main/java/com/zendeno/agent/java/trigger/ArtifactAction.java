/*
 * Base for trigger actions that produce a named snapshot: it holds the snapshot name and an inbox
 * flag, turns the flag into the event id its subclasses pass along with each snapshot, and appends
 * both fields to TriggerAction's serialized form.
 */
package com.zendeno.agent.java.trigger;

import com.zendeno.agent.triggers.actions.TriggerAction;
import com.zendeno.agent.util.PointerDataInput;
import com.zendeno.agent.util.PointerDataOutput;

import java.io.IOException;

abstract public class ArtifactAction extends TriggerAction {
	protected ArtifactAction(String snapshotName, boolean inbox) {
		this.snapshotName = snapshotName;
		this.inbox = inbox;
	}
	
	/**
	 * Leaves both fields unset, for instances that read fills in.
	 */
	protected ArtifactAction() {
		
	}
	
	protected int getEventId() {
		return inbox ? -2 : -1;
	}
	
	public String getSnapshotName() {
		return snapshotName;
	}
	public void setSnapshotName(String snapshotName) {
		this.snapshotName = snapshotName;
	}
	public void setInbox(boolean inbox) {
		this.inbox = inbox;
	}
	public void read(PointerDataInput is) throws IOException {
		// Fields follow the superclass data in the order write emits them, inbox flag first and
		// then the snapshot name, so the two methods must change together.
		super.read(is);
		inbox = is.readBoolean();
		snapshotName = is.readUTF();
	}
	public void write(PointerDataOutput os, int j_version) throws IOException {
		super.write(os, j_version);
		os.writeBoolean(inbox);
		os.writeUTF(snapshotName);
	}
	private String snapshotName;
	private boolean inbox;
}
