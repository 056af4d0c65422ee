/*
 * Lists the two ways a client request is timed. Each has a display label returned by toString and
 * a stable key used in stored settings. fromKey maps a key back, and returns the given default for
 * an unknown or null key.
 */
package com.zendeno.agent.probe.apachehttp;

public enum TimingMode {

	INITIAL_RESPONSE("Initial Response Only", "initialResponse"),
	BODY_CONSUMED("Including response body consumption", "bodyConsumed");

	private String label;
	private String key;

	public static TimingMode fromKey(String key, TimingMode defaultMode) {
		TimingMode[] values = values();
		for (TimingMode type : values) {
			if (type.key.equals(key)) {
				return type;
			}
		}
		return defaultMode;
	}

	private TimingMode(String label, String key) {
		this.label = label;
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	@Override
	public String toString() {
		return label;
	}

	public static boolean isBodyConsumed(TimingMode mode) {
		return mode == BODY_CONSUMED;
	}
}
