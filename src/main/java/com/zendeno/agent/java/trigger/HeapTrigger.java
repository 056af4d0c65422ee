/*
 * Threshold trigger that adds nothing to ThresholdTrigger; its constructors forward condition,
 * threshold and minimum dump interval unchanged.
 */
package com.zendeno.agent.java.trigger;

import com.zendeno.agent.triggers.ThresholdTrigger;

public class HeapTrigger extends ThresholdTrigger {
	
	public HeapTrigger() {
		super();
	}

    public HeapTrigger(int condition, long threshold, long minDumpInterval) {
		super(condition, threshold, minDumpInterval);
	}

}
