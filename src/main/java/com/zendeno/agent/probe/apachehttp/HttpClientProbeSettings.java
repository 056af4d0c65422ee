/*
 * Holds the HTTP client probe's settings: how hotspot URLs are formed (without query or by
 * script), which requests are tracked (all or by script), when timing ends, and a fullQuery flag.
 * Values are read from XML or storage; an unrecognised key leaves the current value in place. They
 * are written back together with their defaults. getChanges reports whether a difference needs a
 * CORE change or only a timing change. The script hooks describe the hotspot and tracking scripts.
 */
package com.zendeno.agent.probe.apachehttp;

import com.zendeno.agent.config.ChangeScope;
import com.zendeno.agent.scripts.HttpClientHotspotScript;
import com.zendeno.agent.scripts.HttpClientTrackingScript;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.api.agent.ScriptContext;

import java.io.IOException;
import java.util.EnumSet;

public class HttpClientProbeSettings extends com.zendeno.agent.probe.ProbeSettings {

	/**
	 * These constants are both the initial field values and the defaults that save passes next to
	 * each current value.
	 */
	private static final UrlQueryMode DEFAULT_HOTSPOT_TYPE = UrlQueryMode.WITHOUT_QUERY;
	private static final TrackingMode DEFAULT_TRACKING_TYPE = TrackingMode.ALL;
	public static final TimingMode DEFAULT_TIMING = TimingMode.BODY_CONSUMED;
	private static final boolean DEFAULT_FULL_QUERY = false;

	public static final String HOTSPOT_SCRIPT_KEY = "hotspotScript";
	public static final String TRACKING_SCRIPT_KEY = "trackingScript";

	private static final String HOTSPOT_TYPE_KEY = "hotspotType";
	private static final String TRACKING_TYPE_KEY = "trackingType";
	private static final String TIMING_KEY = "timing";
	private static final String FULL_QUERY_KEY = "fullQuery";

	private boolean fullQuery = DEFAULT_FULL_QUERY;
	private UrlQueryMode hotspotType = DEFAULT_HOTSPOT_TYPE;
	private TrackingMode trackingType = DEFAULT_TRACKING_TYPE;
	private TimingMode timing = DEFAULT_TIMING;

	public UrlQueryMode getHotspotType() {
		return hotspotType;
	}

	public void setHotspotType(UrlQueryMode type) {
		hotspotType = type;
	}

	public TrackingMode getTrackingType() {
		return trackingType;
	}

	public void setTrackingType(TrackingMode type) {
		trackingType = type;
	}

	public TimingMode getTiming() {
		return timing;
	}

	public void setTiming(TimingMode mode) {
		timing = mode;
	}

	public boolean isFullQuery() {
		return fullQuery;
	}

	public void setFullQuery(boolean fullQuery) {
		this.fullQuery = fullQuery;
	}

	public HttpClientHotspotScript getHotspotScript() {
		// A stored script is returned only when the matching mode is SCRIPT; in any other mode the
		// result is null.
		if (getHotspotType() == UrlQueryMode.SCRIPT) {
			return (HttpClientHotspotScript) getScript(HOTSPOT_SCRIPT_KEY);
		}
		return null;
	}

	public HttpClientTrackingScript getTrackingScript() {
		if (getTrackingType() == TrackingMode.SCRIPT) {
			return (HttpClientTrackingScript) getScript(TRACKING_SCRIPT_KEY);
		}
		return null;
	}

	@Override
	public void readXml(XMLElement element) throws IOException {
		super.readXml(element);
		// When an attribute is absent, fromKey receives the fallback, which matches no enum key,
		// so the field keeps its current value.
		hotspotType = UrlQueryMode.fromKey(element.getStringAttribute(HOTSPOT_TYPE_KEY, ""), hotspotType);
		trackingType = TrackingMode.fromKey(element.getStringAttribute(TRACKING_TYPE_KEY, ""), trackingType);
		timing = TimingMode.fromKey(element.getStringAttribute(TIMING_KEY, ""), timing);
		fullQuery = element.getBooleanAttribute(FULL_QUERY_KEY, fullQuery);
	}

	@Override
	public void load(Object storage) {
		// Unlike readXml, load does not call the superclass, so only these four values are
		// restored here.
		hotspotType = UrlQueryMode.fromKey(readString(storage, HOTSPOT_TYPE_KEY, ""), hotspotType);
		trackingType = TrackingMode.fromKey(readString(storage, TRACKING_TYPE_KEY, ""), trackingType);
		timing = TimingMode.fromKey(readString(storage, TIMING_KEY, ""), timing);
		fullQuery = readBoolean(storage, FULL_QUERY_KEY, fullQuery);
	}

	@Override
	public void save(Object storage) {
		// Each value is written with its default, using the enums' stable keys rather than their
		// display labels.
		writeString(storage, HOTSPOT_TYPE_KEY, hotspotType.getKey(), DEFAULT_HOTSPOT_TYPE.getKey());
		writeString(storage, TRACKING_TYPE_KEY, trackingType.getKey(), DEFAULT_TRACKING_TYPE.getKey());
		writeString(storage, TIMING_KEY, timing.getKey(), DEFAULT_TIMING.getKey());
		writeBoolean(storage, FULL_QUERY_KEY, fullQuery, DEFAULT_FULL_QUERY);
	}

	@Override
	public EnumSet<ChangeScope> getChanges(com.zendeno.agent.probe.ProbeSettings s) {
		EnumSet<ChangeScope> dirty;
		// A null argument or one of a different class is treated as a full CORE change.
		if (s != null && this.getClass() == s.getClass()) {
			dirty = EnumSet.noneOf(ChangeScope.class);
			HttpClientProbeSettings so = (HttpClientProbeSettings) s;
			// For example, if only timing differs, the result is {HTTP_CLIENT_TIMING}; if
			// hotspotType differs too, CORE is added as well.
			if (hotspotType != so.hotspotType || trackingType != so.trackingType || fullQuery != so.fullQuery) {
				dirty.add(ChangeScope.CORE);
			}
			if (timing != so.timing) {
				dirty.add(ChangeScope.HTTP_CLIENT_TIMING);
			}
		} else {
			dirty = EnumSet.of(ChangeScope.CORE);
		}
		return dirty;
	}

	/**
	 * Only these four fields are compared; base-class state such as scripts is not part of
	 * equality.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		HttpClientProbeSettings that = (HttpClientProbeSettings) o;
		if (hotspotType != that.hotspotType) {
			return false;
		}
		if (trackingType != that.trackingType) {
			return false;
		}
		if (timing != that.timing) {
			return false;
		}
		if (fullQuery != that.fullQuery) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		int result;
		// This combines the fields with the usual multiplier of 31. Enum hashCode is
		// identity-based, so the value can differ between JVM runs.
		result = hotspotType.hashCode();
		result = 31 * result + trackingType.hashCode();
		result = 31 * result + timing.hashCode();
		result = 31 * result + (fullQuery ? 1 : 0);
		return result;
	}

	@Override
	public String[] getScriptKeys() {
		return new String[] { HOTSPOT_SCRIPT_KEY, TRACKING_SCRIPT_KEY };
	}

	@Override
	public String[] getScriptParameterTypes(String key) {
		// Both scripts take the same parameters, a ScriptContext and the URL string, whatever the
		// key.
		return new String[] { ScriptContext.class.getName(), "java.lang.String" };
	}

	@Override
	public String[] getScriptParameterNames(String key) {
		return new String[] { "scriptContext", "url" };
	}

	@Override
	public Class<?> getScriptReturnType(String key) {
		// The hotspot script returns a String. Every other key, not only the tracking key, is
		// given boolean.
		if (HOTSPOT_SCRIPT_KEY.equals(key)) {
			return String.class;
		}
		return boolean.class;
	}

	@Override
	public Class<?> getScriptInterface(String key) {
		if (HOTSPOT_SCRIPT_KEY.equals(key)) {
			return HttpClientHotspotScript.class;
		}
		return HttpClientTrackingScript.class;
	}

	@Override
	public boolean isScriptEnabled(String key) {
		// Keys other than the two script keys are deferred to the base settings.
		if (HOTSPOT_SCRIPT_KEY.equals(key)) {
			return hotspotType == UrlQueryMode.SCRIPT;
		}
		if (TRACKING_SCRIPT_KEY.equals(key)) {
			return trackingType == TrackingMode.SCRIPT;
		}
		return super.isScriptEnabled(key);
	}
}
