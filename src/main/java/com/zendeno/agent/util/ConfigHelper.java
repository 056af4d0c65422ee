/*
 * Holds the element names, attribute names and literal values of the agent's XML session and
 * trigger configuration, plus static helpers for reading it. getFirstChild finds a direct child by
 * name, and getClassName uses it to read a compiled class name. getProbeClassNameByType maps
 * negative builtin probe ids to relative class names, and getProbeConfig maps some of those names
 * to config objects. The class holds only static members.
 */
package com.zendeno.agent.util;

import com.zendeno.agent.probe.AgentProbeConfig;
import com.zendeno.agent.probe.builtin.JdbcProbeConfig;
import com.zendeno.agent.probe.builtin.JmsProbeConfig;
import com.zendeno.agent.probe.builtin.RmiProbeConfig;
import com.zendeno.agent.probe.builtin.ServletProbeConfig;
import com.zendeno.agent.probe.builtin.persistence.PersistenceProbeConfig;
import com.zendeno.agent.probe.interceptor.TrackingInterceptorConfig;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

public abstract class ConfigHelper {

    /**
     * Container and entry element names for sessions and triggers.
     */
    public static final String ELEMENT_SESSIONS = "sessions";
    public static final String ELEMENT_SESSION = "session";
    public static final String ELEMENT_TRIGGERS = "triggers";
    
    /**
     * Literal values accepted for the logTarget attribute; logFile names the target file when the
     * file value is chosen.
     */
    public static final String LOGTARGET_FILE = "file";
    public static final String LOGTARGET_STDERR = "stderr";
    public static final String LOGTARGET_STDOUT = "stdout";
    
    public static final String ATTRIBUTE_LOG_TARGET = "logTarget";
    public static final String ATTRIBUTE_LOG_FILE = "logFile";
    /**
     * Both attributes are read by getClassName: enabled defaults to true when missing, and a
     * disabled element yields an empty class name.
     */
    public static final String ATTRIBUTE_COMPILED_CLASS_NAME = "compiledClassName";
    public static final String ATTRIBUTE_ENABLED = "enabled";
    public static final String ELEMENT_ACTIONS = "actions";
    
    /**
     * Attribute names are matched exactly, so the odd constant name still maps to the string
     * useGroupId.
     */
    public static final String ATTRIBUTE_USD_GROUP_ID = "useGroupId";
    public static final String ATTRIBUTE_GROUP_ID = "groupId";
    
    /**
     * Element names of the trigger kinds and of the method list that a method invocation trigger
     * refers to.
     */
    public static final String ELEMENT_CPU_THRESHOLD = "cpuThreshold";
    public static final String ELEMENT_HEAP_THRESHOLD = "heapThreshold";
    public static final String ELEMENT_METHOD_INVOCATION = "methodInvocation";
    public static final String ATTRIBUTE_IGNORE_RECURSIVE_CALLS = "ignoreRecursiveCalls";
    public static final String ELEMENT_METHODS = "methods";
    public static final String ELEMENT_METHOD = "method";
    public static final String ELEMENT_OOM = "oom";
    public static final String ELEMENT_JVM_START = "jvmStart";
    public static final String ELEMENT_JVM_STOP = "jvmStop";
    public static final String ATTRIBUTE_THRESHOLD = "threshold";
    /**
     * Each time attribute has a companion whose name adds "Unit", so a value and its unit are read
     * as a pair.
     */
    public static final String ATTRIBUTE_MINIMUM_TIME = "minimumTime";
    public static final String ATTRIBUTE_MINIMUM_TIME_UNIT = "minimumTimeUnit";
    public static final String ATTRIBUTE_USE_BELOW_TIME = "useBelowTime";
    public static final String ATTRIBUTE_MINIMUM_BELOW_TIME = "minimumBelowTime";
    public static final String ATTRIBUTE_MINIMUM_BELOW_TIME_UNIT = "minimumBelowTimeUnit";
    public static final String ATTRIBUTE_INHIBIT_DUPLICATE_TIME = "inhibitDuplicateTime";
    public static final String ATTRIBUTE_INHIBIT_DUPLICATE_TIME_UNIT = "inhibitDuplicateTimeUnit";
    
    /**
     * Timer element and its offset and interval attributes, again paired with unit attributes.
     */
    public static final String ELEMENT_TIMER = "timer";
    public static final String ATTRIBUTE_OFFSET_TIME = "offsetTime";
    public static final String ATTRIBUTE_OFFSET_TIME_UNIT = "offsetTimeUnit";
    public static final String ATTRIBUTE_INTERVAL_TIME = "intervalTime";
    public static final String ATTRIBUTE_INTERVAL_TIME_UNIT = "intervalTimeUnit";
    public static final String ATTRIBUTE_TYPE = "type";
    public static final String ATTRIBUTE_NAME = "name";
    public static final String ATTRIBUTE_COUNT = "count";
    
    /**
     * Timer type literals, and the one-letter unit strings h, m and s.
     */
    public static final String TIMER_TYPE_LIMITED = "limited";
    public static final String TIMER_TYPE_UNLIMITED = "unlimited";
    public static final String TIME_UNIT_H = "h";
    public static final String TIME_UNIT_M = "m";
    public static final String TIME_UNIT_S = "s";    
    
    /**
     * A class name, method name and signature together identify one method.
     */
    public static final String ATTRIBUTE_CLASS_NAME = "className";
    public static final String ATTRIBUTE_METHOD_NAME = "methodName";
    public static final String ATTRIBUTE_SIGNATURE = "signature";

    public static final String ELEMENT_ADD_BOOKMARK = "addBookmark";
    public static final String ATTRIBUTE_DESCRIPTION = "description";    
    public static final String ATTRIBUTE_USE_CUSTOM_COLOR = "useCustomColor";
    public static final String ATTRIBUTE_CUSTOM_COLOR = "customColor";
    public static final String ATTRIBUTE_DASHED = "dashed";
    /**
     * STROKE_DASHED has the same text as ATTRIBUTE_DASHED, so "dashed" is used both as an
     * attribute name and as a value.
     */
    public static final String STROKE_DASHED = "dashed";
    public static final String STROKE_SOLID = "solid";
    public static final String COLOR_NONE = "none";
    
    public static final String ELEMENT_HPROF_HEAP_DUMP = "hprofHeapdump";

    public static final String ELEMENT_INVOKE_INTERCEPTOR = "invokeInterceptor";
    /**
     * Aliases ATTRIBUTE_CLASS_NAME, so the interceptor class is read from the same className
     * attribute used for methods.
     */
    public static final String ATTRIBUTE_INTERCEPTOR_CLASS_NAME = ATTRIBUTE_CLASS_NAME;
    
    public static final String ELEMENT_OVERRIDE_THREAD_STATUS = "overrideThreadStatus";
    public static final String ATTRIBUTE_THREAD_STATUS = "threadStatus";
    
    public static final String ELEMENT_PRINT_MESSAGE = "printMessage";
    public static final String ATTRIBUTE_MESSAGE = "message";
    
    public static final String ELEMENT_RUN_SCRIPT = "runScript";
    public static final String ELEMENT_SCRIPT = "script";

    public static final String ELEMENT_PRINT_METHOD_INVOCATION = "printMethodInvocation";
    public static final String ATTRIBUTE_PRINT_STACK_TRACE = "printStackTrace";

    public static final String ELEMENT_RUN_INTERCEPTOR_SCRIPT = "runInterceptorScript";
    /**
     * Enter, exit and exception script elements nested under a runInterceptorScript action.
     */
    public static final String ELEMENT_SCRIPT_ENTER = "enterScript";
    public static final String ELEMENT_SCRIPT_EXIT = "exitScript";
    public static final String ELEMENT_SCRIPT_EXCEPTION = "exceptionScript";
    
    public static final String ELEMENT_SCRIPT_META_DATA = "metaDataScript";
    public static final String ELEMENT_SCRIPT_TELEMETRY_DATA = "telemetryDataScript";
    
    /**
     * Recording control actions; the RECORDING_TYPE_ strings name which recording is affected.
     */
    public static final String ELEMENT_START_RECORDING = "startRecording";
    public static final String ATTRIBUTE_RESET_DATA = "resetData";

    public static final String ELEMENT_STOP_RECORDING = "stopRecording";
    public static final String RECORDING_TYPE_TELEMETRY = "telemetry";
    public static final String RECORDING_TYPE_THREAD = "thread";
    public static final String RECORDING_TYPE_ALLOCATION = "allocation"; 
    public static final String RECORDING_TYPE_CPU = "cpu";
    public static final String RECORDING_TYPE_METHOD_STATS = "methodStats";
    public static final String RECORDING_TYPE_MONITORS = "monitors";
    
    public static final String ELEMENT_SAVE_SNAPSHOT = "saveSnapshot";
    /**
     * Same text as LOGTARGET_FILE; the two constants differ only in where they are used.
     */
    public static final String ATTRIBUTE_FILE = "file";
    public static final String ATTRIBUTE_NUMBER = "number";

    public static final String ELEMENT_SLEEP = "sleep";
    public static final String ATTRIBUTE_TIME = "time";
    public static final String ATTRIBUTE_TIME_UNIT = "timeUnit";
    
    /**
     * Heap dump trigger element and its boolean options.
     */
    public static final String ELEMENT_TRIGGER_HEAPDUMP = "triggerHeapdump";
    public static final String ATTRIBUTE_FULL_GC = "fullGc";
    public static final String ATTRIBUTE_ONLY_RECORDED_OBJECTS = "onlyRecordedObjects";
    public static final String ATTRIBUTE_RECORD_PRIMITIVE_DATA = "recordPrimitiveData";
    public static final String ATTRIBUTE_CALCULATE_RETAINED_SIZES = "calculateRetainedSizes";
    
    public static final String ELEMENT_TRIGGER_THREAD_DUMP = "triggerThreadDump";
    
    public static final String ELEMENT_WAIT_FOR_FINISH = "waitForFinish";
    public static final String ATTRIBUTE_DESCRIPTION_TYPE = "descriptionType";
    public static final String ATTRIBUTE_MANUAL_DESCRIPTION = "manualDescription";
    
    public static final String ELEMENT_START_CALL_TRACER = "startCallTracer";
    public static final String ATTRIBUTE_CAP = "cap";
    public static final String ATTRIBUTE_RECORD_FILTERED = "recordFiltered";
    public static final String ELEMENT_STOP_CALL_TRACER = "stopCallTracer";
    
    public static final String ELEMENT_START_MONITOR_RECORDING = "startMonitorRecording";
    public static final String ATTRIBUTE_BLOCKING_THRESHOLD = "blockingThreshold";
    public static final String ATTRIBUTE_WAITING_THRESHOLD = "waitingThreshold";
    public static final String ELEMENT_STOP_MONITOR_RECORDING = "stopMonitorRecording";

    /**
     * Probe recording start and stop elements; events and annotatePayloads belong to the start
     * element.
     */
    public static final String ELEMENT_START_PROBE_RECORDING = "startProbeRecording";
    public static final String ATTRIBUTE_EVENTS = "events";
    public static final String ATTRIBUTE_ANNOTATE_PAYLOADS = "annotatePayloads";
    public static final String ELEMENT_STOP_PROBE_RECORDING = "stopProbeRecording";

    public static final String ELEMENT_PROBES = "probes";
    public static final String ELEMENT_PROBE = "probe";
    /**
     * Same string as ELEMENT_START_PROBE_RECORDING, used as an attribute instead of an element.
     */
    public static final String ATTRIBUTE_START_PROBE_RECORDING = "startProbeRecording";
    public static final String ELEMENT_CUSTOM_PROBES = "customProbes";
    public static final String ELEMENT_CUSTOM_PROBE = "customProbe";
    public static final String ELEMENT_METHOD_GROUP = "methodGroup";
    public static final String ELEMENT_ACTION = "action";
    
    /**
     * Caps that limit payloads and events.
     */
    public static final String ATTRIBUTE_PAYLOAD_CAP = "payloadCap";
    public static final String ATTRIBUTE_EVENT_CAP = "eventCap";
    
    public static final String ELEMENT_JAVA = "java";
    public static final String ELEMENT_START_PROBE_TRACKING = "startProbeTracking";
    public static final String ELEMENT_STOP_PROBE_TRACKING = "stopProbeTracking";
    /**
     * Same text as ATTRIBUTE_DESCRIPTION; lookups by element or by attribute do not collide.
     */
    public static final String ELEMENT_DESCRIPTION = "description";
    public static final String ATTRIBUTE_VALUE = "value";
    public static final String ATTRIBUTE_OBJECT_TYPE = "objectType";
    public static final String ATTRIBUTE_VALUE_TYPE = "valueType";
    
    
    /**
     * Shorthand that treats the child as required, so a missing child throws IOException instead
     * of returning null.
     */
    public static XMLElement getFirstChild(XMLElement parent, String name) throws IOException {
        return getFirstChild(parent, name, true);
    }

    /**
     * Scans only the direct children in document order and returns the first exact, case-sensitive
     * name match. If two "method" children exist, the first is returned. When the child is absent,
     * a required lookup throws an IOException naming both elements, and an optional one returns
     * null.
     */
    public static XMLElement getFirstChild(XMLElement parent, String name, boolean required) throws IOException {
        Vector children = parent.getChildren();
        for (int i = 0; i < children.size(); i++) {
            XMLElement child = (XMLElement) children.get(i);
            if (child.getName().equals(name)) {
                return child;
            }
        }
        if (required) {
            throw new IOException("Could not find element " + name + " in " + parent.getName());
        } else
            return null;
    }
    
    
    /**
     * Builtin probe ids are negative. Only the listed values resolve; for example, -9 gives
     * builtin.TrackingInterceptor, while an unlisted value such as -5 throws RuntimeException. The
     * results are relative names in the same form that getProbeConfig compares.
     */
    public static String getProbeClassNameByType(int probeType) {
        switch (probeType) {
            case -1:
                return "builtin.JdbcProbe";
            case -2:
                return "builtin.JmsProbe";
            case -3:
                return "builtin.JndiProbe";
            case -14:
                return "builtin.PersistenceProbe";
            case -4:
                return "builtin.ServletProbe";
            case -6:
                return "builtin.ThreadInterceptor";
            case -7:
                return "builtin.TriggerInterceptor";
            case -8:
                return "builtin.ExceptionalMethodInterceptor";
            case -9:
                return "builtin.TrackingInterceptor";
            case -10:
                return "builtin.FileProbe";
            case -12:
                return "builtin.ProcessProbe";
            case -11:
                return "builtin.SocketProbe";
            case -33:
                return "builtin.WsProbe";
            case -32:
                return "builtin.RmiProbe";
        }
        throw new RuntimeException("probe id " + probeType + " is unknown.");
    }

    /**
     * Only six names produce a config object. Every other name, including builtin.JndiProbe and
     * builtin.FileProbe from the id mapping, returns null, so callers must handle null. The
     * comparison is exact and case-sensitive.
     */
    public static AgentProbeConfig getProbeConfig(String probeClassName) {
        AgentProbeConfig probeConfig = null;
        if (probeClassName.equals("builtin.ServletProbe")) {
            probeConfig = new ServletProbeConfig();
        } else if (probeClassName.equals("builtin.JdbcProbe")) {
            probeConfig = new JdbcProbeConfig();
        } else if (probeClassName.equals("builtin.PersistenceProbe")) {
            probeConfig = new PersistenceProbeConfig();
        } else if (probeClassName.equals("builtin.JmsProbe")) {
            probeConfig = new JmsProbeConfig();
        } else if (probeClassName.equals("builtin.RmiProbe")) {
            probeConfig = new RmiProbeConfig();
        } else if (probeClassName.equals("builtin.TrackingInterceptor")) {
            probeConfig = new TrackingInterceptorConfig();
        }
        
        return probeConfig;
    }


    
    /**
     * Returns "" in three cases: the element is disabled, it has no compiledClassName attribute,
     * or it is missing. In the last case the IOException from the required lookup is printed and
     * swallowed, so callers cannot tell the three cases apart.
     */
    public static String getClassName(XMLElement parent, String elementName) {
        try {
            XMLElement element = ConfigHelper.getFirstChild(parent, elementName);
            if (!element.getBooleanAttribute(ATTRIBUTE_ENABLED, true)) {
                return "";
            } else {
                return element.getStringAttribute(ATTRIBUTE_COMPILED_CLASS_NAME, "");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * Catching Throwable, including a SecurityException from deleteOnExit, means registering a
     * file for cleanup never fails the caller.
     */
    public static void deleteOnExit(File file) {
        try {
            file.deleteOnExit();
        } catch (Throwable ignored) {
        }
    }

}
