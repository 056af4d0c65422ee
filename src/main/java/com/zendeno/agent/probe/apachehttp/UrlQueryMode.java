/*
 * Lists how hotspot URLs are formed: without query or by script. Labels are used for display, and
 * keys for storage. fromKey falls back to the given default when no key matches.
 */
package com.zendeno.agent.probe.apachehttp;

public enum UrlQueryMode {

	WITHOUT_QUERY("Without query", "withoutQuery"),
	SCRIPT("Use script:", "script");

	private String label;
	private String key;

	public static UrlQueryMode fromKey(String key, UrlQueryMode defaultMode) {
		UrlQueryMode[] values = values();
		for (UrlQueryMode type : values) {
			if (type.key.equals(key)) {
				return type;
			}
		}
		return defaultMode;
	}

	private UrlQueryMode(String label, String key) {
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
}
