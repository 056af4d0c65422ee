/*
 * Keeps the per-probe recording state for an agent probe. It manages control-object bookkeeping,
 * builds open, close and custom events, collects hotspot payloads, samples telemetry and tracking
 * values, and serializes all of it to data streams. Instrumented code reaches the probe through
 * the interception methods, which pass this context back so the probe can create events and
 * payloads here. setRecording must run before events are kept, because it builds the event
 * collections and telemetry arrays that addEvent, doSampling and storeTelemetryValues fill; reset
 * and writeEvents tear these down or swap them. eventMonitor guards the event structures and the
 * recording flag, objectToInfo's own lock guards the control-object map, and trackingInfoToData's
 * lock guards tracking data.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.Agent;
import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.agent.probe.events.EventType;
import com.zendeno.agent.probe.events.LinkedDurationEvent;
import com.zendeno.agent.probe.events.SecondaryEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.payload.DefaultPayloadInfo;
import com.zendeno.agent.probe.payload.RecordingWithSecondaryPayloadInfo;
import com.zendeno.agent.probe.structures.AdditionalDataInfo;
import com.zendeno.agent.probe.structures.ControlObjectInfo;
import com.zendeno.agent.probe.structures.LinkedProbeEventCollection;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.structures.ProbeEventCollection;
import com.zendeno.agent.probe.structures.TelemetryDescriptor;
import com.zendeno.agent.probe.structures.Tracker;
import com.zendeno.agent.probe.structures.TrackingData;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.agent.util.collection.CappedList;
import com.zendeno.agent.util.collection.ConcurrentHashMap;
import com.zendeno.agent.util.collection.LongToLongHashMap;
import com.zendeno.agent.util.collection.WeakIdentityHashMap;
import com.zendeno.agent.util.collection.pcj.IntArrayList;
import com.zendeno.agent.util.collection.pcj.IntKeyMap;
import com.zendeno.agent.util.collection.pcj.IntKeyOpenHashMap;
import com.zendeno.agent.util.collection.pcj.IntList;
import com.zendeno.agent.util.collection.pcj.IntSet;
import com.zendeno.agent.util.collection.pcj.LongOpenHashSet;
import com.zendeno.agent.util.collection.pcj.LongSet;
import com.zendeno.api.agent.ProbeObjectType;
import com.zendeno.api.agent.ProbeValueType;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorProbe;
import com.zendeno.api.agent.probe.PayloadInfo;
import com.zendeno.api.agent.probe.Probe;
import com.zendeno.api.agent.probe.ProbeEvent;
import com.zendeno.api.agent.probe.TelemetryProbe;
import com.zendeno.api.agent.probe.ThreadLocalStack;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Bound to one probe through the inherited probe field, which the constructors set and which most
 * methods here delegate to or inspect.
 */
public class ProbeContextImpl extends ProbeInstrumentationTarget implements EnhancedInterceptorContext
{
    /**
     * Upper bound on distinct hotspot payloads before consolidateHotspots prunes them. It is read
     * once from the system property zendeno.maximumPayloadHotspots and falls back to 10000 when
     * the property is unset or not an integer.
     */
    public static final int MAXIMUM_HOTSPOT_PAYLOADS = Integer.getInteger("zendeno.maximumPayloadHotspots", 10000);

    /**
     * Creation text for control objects whose open event had to be synthesized, used when the
     * probe cannot supply its own text.
     */
    public static final String NO_CREATION_INFO_AVAILABLE = "<no creation info available>";

    //-------------------------------------------------------------------------------------------------------
    // Structures that are reset by reset()
    //-------------------------------------------------------------------------------------------------------

    protected ProbeEventCollection events;
    /**
     * Open (type 1) and close (type 2) events, kept apart from custom events so writeEvents can
     * emit them first.
     */
    protected ProbeEventCollection openCloseEvents;
    /**
     * Control objects currently open, keyed by their integer id. It is created by setRecording,
     * nulled by reset, and replaced with an empty map by writeEvents once recording has stopped.
     */
    protected IntKeyMap openIdInfos;
    /**
     * Control objects closed while recording, each with its close event attached; capped like the
     * event collections.
     */
    protected CappedList closedIdInfos;

    //-------------------------------------------------------------------------------------------------------
    // Recording state
    //-------------------------------------------------------------------------------------------------------

    private final Object eventMonitor = new Object();

    /**
     * Written under eventMonitor; addEvent ignores every event while this is false.
     */
    private boolean recording = false;
    /**
     * When false, addEvent still updates control objects and telemetry counters but keeps no event
     * objects.
     */
    private boolean eventRecording = false;
    /**
     * Snapshot of recording taken by stopAndStoreRecording, so resumeRecording restarts only a
     * probe that was recording before.
     */
    private boolean storedRecording;
    /**
     * Set when recording starts or when an active recording stops with reactToCpuRecording, and
     * cleared by writeRecordingInfo, so a session is still reported after it has ended; it starts
     * from recording, which is false at this point.
     */
    private boolean wasRecording = recording;
    private boolean wasEventRecording = eventRecording;

    /**
     * Free-form map handed to probes through getMap; nothing in this class reads it.
     */
    private Map map = new HashMap();
    /**
     * Stack behind push and pop; pop checks isEmpty first, so an unmatched pop returns null.
     */
    private ThreadLocalStack payloadStack = new ThreadLocalStack();

    /**
     * Cache for implementsInterface that maps a class to a map from interface name to Boolean.
     * Each thread gets its own WeakHashMap from initialValue, so lookups need no locking and
     * cached classes stay collectable.
     */
    private ThreadLocal classToPropertiesTL = new ThreadLocal()
    {
        protected Object initialValue()
        {
            return new WeakHashMap();
        }
    };

    /**
     * Payload type passed to DefaultPayloadInfo; Integer.MAX_VALUE means none was given and makes
     * createPayloadInfo throw.
     */
    private int type = Integer.MAX_VALUE;
    /**
     * Combined with the disabled state in isHidden.
     */
    private boolean hidden;

    //-------------------------------------------------------------------------------------------------------
    // Layout of telemetry and sampling data
    //-------------------------------------------------------------------------------------------------------

    /**
     * One IntArrayList per telemetry; a value is appended to each list on every sample.
     */
    protected IntArrayList[] telemetryArrays;

    /**
     * Receiver that appends sampled values to telemetryArrays
     */
    private ArrayReceiver arrayReceiver = new ArrayReceiver();

    /**
     * Values the probe fills in storeTelemetryValues; they are consumed in telemetry-list order,
     * not by descriptor index.
     */
    private int[] customTelemetryData;
    /**
     * Per-interval accumulators indexed by TelemetryDescriptor index. addEvent adds to them and
     * storeTelemetryValues reads and zeroes them; the count array is shared by event-count and
     * average-duration descriptors.
     */
    private int[] countTelemetryData;
    private int[] throughputTelemetryData;
    /**
     * Sum of event durations per descriptor, divided by the matching count to give the average
     * stored for type 5 descriptors.
     */
    private int[] durationTelemetryData;

    // The offset from which the time stamp values in the arrays should be interpreted.
    protected int timeStartIndex;

    //-------------------------------------------------------------------------------------------------------
    // Control objects
    //-------------------------------------------------------------------------------------------------------

    private int nextObjectId = 1;

    // Key: the control object instance
    // Value: a ControlObjectInfo object
    private final WeakIdentityHashMap objectToInfo = new WeakIdentityHashMap();

    /**
     * Only STATE_DISABLED is tested here: it stops sampling and makes the probe hidden.
     * setConfiguration replaces the value unless STATE_UNCHANGED is passed.
     */
    private ProbeState state = ProbeState.STATE_ENABLED;

    /**
     * Taken from the probe in the constructor and null for a probe without meta data, so several
     * methods check it before use.
     */
    private MetaDataImpl metaData;
    // stores custom events to telemetry descriptors
    private IntKeyMap customTypeToTelemetryDescriptors;

    //-------------------------------------------------------------------------------------------------------
    // Hotspots
    //-------------------------------------------------------------------------------------------------------

    // Key: a PayloadInfo object; Value: a PayloadInfo object
    private ConcurrentHashMap hotspotPayloadMap = new ConcurrentHashMap();

    //-------------------------------------------------------------------------------------------------------
    // Annotation
    //-------------------------------------------------------------------------------------------------------

    private boolean annotatePayloads;

    /**
     * Descriptors to add to hotspot payloads inserted between addAllDescriptors and
     * finishAddingDescriptors; volatile because readers take no lock.
     */
    private volatile ConcurrentHashMap tempNewDescriptors;

    //-------------------------------------------------------------------------------------------------------
    // Probe kind
    //-------------------------------------------------------------------------------------------------------

    private boolean triggerProbe;
    /**
     * Set by setCustomProbe, which also derives annotatePayloads from the meta data.
     */
    private boolean customProbe;

    //-------------------------------------------------------------------------------------------------------
    // Tracking
    //-------------------------------------------------------------------------------------------------------

    private static final ControlObjectInfo UNUSED_CONTROL_OBJECT = new ControlObjectInfo(Integer.MAX_VALUE);

    // maps TrackingInfo to TrackingData
    private final Map trackingInfoToData = new HashMap();
    /**
     * Tracking data removed with keepAfterRemove. writeTelemetries keeps writing it until a
     * resetting write clears it; guarded by trackingInfoToData's lock.
     */
    protected List previousTrackingData = new ArrayList();

    /**
     * Trackers that route hotspots, and custom events matched by control-object id or by
     * description, into the TrackingData registered through setTracking.
     */
    private Tracker.HotspotTracker hotspotTracker = new Tracker.HotspotTracker();
    private Tracker.ControlObjectIdTracker controlObjectIdTracker = new Tracker.ControlObjectIdTracker();
    private Tracker.ControlObjectTracker controlObjectDescriptionTracker = new Tracker.ControlObjectTracker();

    /**
     * Marks the context hidden on top of setting the payload type.
     */
    public ProbeContextImpl(Probe probe, int type, boolean hidden)
    {
        this(probe, type);
        this.hidden = hidden;
    }

    /**
     * Stores the payload type and pushes it into the meta data so both agree.
     */
    public ProbeContextImpl(Probe probe, int type)
    {
        this(probe);
        this.type = type;
        if (metaData != null) {
            metaData.setPayloadType(type);
        }
    }

    /**
     * Pulls the meta data from the probe and keeps the custom-event telemetry map only when it has
     * entries, so addEvent's null check skips telemetry otherwise. An AbstractProbe also gets this
     * context set on it. A null probe leaves metaData null.
     */
    public ProbeContextImpl(Probe probe)
    {
        super(probe);
        if (probe != null) {
            metaData = (MetaDataImpl) probe.getMetaData();
            if (metaData != null
                    && metaData.getCustomTypeToTelemetryDescriptors() != null
                    && metaData.getCustomTypeToTelemetryDescriptors().size() > 0)
            {
                customTypeToTelemetryDescriptors = metaData.getCustomTypeToTelemetryDescriptors();
            }
            if (probe instanceof AbstractProbe) {
                ((AbstractProbe) probe).setContext(this);
            }
        }
    }

    //--------------------------------------------------------------------------------------
    // metaData and creationInfo
    //--------------------------------------------------------------------------------------

    private String getUnrecordedCreationText(Object metaObject)
    {
        // Interceptor probes can describe an object whose open event was never seen; other probes
        // get the fixed placeholder.
        if (probe instanceof AbstractInterceptorProbe) {
            return ((AbstractInterceptorProbe) probe).getUnrecordedCreationText(metaObject);
        }
        return NO_CREATION_INFO_AVAILABLE;
    }

    //--------------------------------------------------------------------------------------
    // Handling control objects
    //--------------------------------------------------------------------------------------

    public ControlObjectInfo getControlObjectInfo(Object instance, boolean open, boolean close)
    {
        // Always allows creating an info for an unseen instance, unless the call is for a close.
        return getControlObjectInfo(instance, open, close, true);
    }

    /**
     * Maps the object to the shared UNUSED_CONTROL_OBJECT marker. Later lookups return the marker,
     * which is never reset or reopened, and addEvent drops every event carrying it.
     */
    public void addUnusedControlObject(Object metaObject)
    {
        if (metaObject == null) {
            return;
        }
        synchronized (objectToInfo) {
            objectToInfo.put(metaObject, UNUSED_CONTROL_OBJECT);
        }
    }

    /**
     * Finds or creates the ControlObjectInfo for an object. A new info takes the next id (1, 2, 3
     * in creation order) and is created only when attachToMetaObject is set and the call is not
     * for a close. If the call is not for an open either, a synthetic open event with creation
     * text is built so the info still has an open. An existing info that is still open but absent
     * from openIdInfos, as after a new recording starts with a fresh map, is reset and reinserted.
     */
    private ControlObjectInfo getControlObjectInfo(Object metaObject, boolean open, boolean close, boolean attachToMetaObject)
    {
        if (metaObject == null) {
            return null;
        }
        ControlObjectInfo coi;
        boolean insertOpen = false;
        synchronized (objectToInfo) {
            coi = (ControlObjectInfo) objectToInfo.get(metaObject);

            // If a control object is not yet available...
            if (coi == null && attachToMetaObject && !close) {
                coi = new ControlObjectInfo(nextObjectId++);
                objectToInfo.put(metaObject, coi);
                if (!open) {
                    // The nested createOpenEvent looks this instance up again; the monitor is
                    // reentrant, so the lookup finds the info stored just above instead of
                    // creating a second one.
                    coi.init((LinkedDurationEvent) createOpenEvent(getUnrecordedCreationText(metaObject), metaObject), metaData);
                    insertOpen = true;
                }
            }
            else {
                // reset a control object that is still open but no longer in the list of open control objects
                if (coi != null && coi != UNUSED_CONTROL_OBJECT && !coi.isClosed() && openIdInfos != null && !openIdInfos.containsKey(coi.getId())) {
                    coi.reset();
                    insertOpen = true;
                }
            }
        }
        // reinsert the control object in the list of open control objects, which exists while
        // recording
        if (insertOpen) {
            // openIdInfos is guarded by eventMonitor and is null outside recording, in which case
            // nothing is inserted.
            synchronized (eventMonitor) {
                if (openIdInfos != null) {
                    openIdInfos.put(coi.getId(), coi);
                }
            }
        }
        return coi;
    }

    /**
     * Ensures the delegate has an info, creating it with a synthetic open if needed. It then maps
     * the associated instance to that same info, so events on either object update one control
     * object. Returns null if either argument is null.
     */
    public ControlObjectInfo associateDelegateControlObject(Object associatedInstance, Object delegatedInstance)
    {
        if (associatedInstance == null || delegatedInstance == null) {
            return null;
        }
        ControlObjectInfo info = getControlObjectInfo(delegatedInstance, false, false);
        if (info != null) {
            synchronized (objectToInfo) {
                objectToInfo.put(associatedInstance, info);
            }
        }
        return info;
    }

    public void setInactive(Object instance)
    {
        // attachToMetaObject is false, so an unknown instance is ignored rather than registered.
        ControlObjectInfo info = getControlObjectInfo(instance, false, false, false);
        if (info != null) {
            // inactive state
            info.setCurrentState(3);
        }
    }

    /**
     * put a control object into a custom state, e.g. running/blocked
     */
    public void startCustomState(Object instance, int customState)
    {
        // Example: customState 2 becomes state 12.
        ControlObjectInfo info = getControlObjectInfo(instance, false, false, false);
        if (info != null) {
            // custom states start at 10
            info.setCurrentState(10 + customState);
        }
    }

    /**
     * Unlike the constructor, this does not update the meta data's payload type.
     */
    public void setType(int type)
    {
        this.type = type;
    }

    //--------------------------------------------------------------------------------------
    // EnhancedInterceptorContext interface
    //--------------------------------------------------------------------------------------

    public PayloadInfo createPayloadInfo(String descriptor)
    {
        return createPayloadInfo(descriptor, null);
    }

    /**
     * Annotation info is filled in right after creation, so each payload returned here already
     * carries it.
     */
    public PayloadInfo createPayloadInfo(String descriptor, Object beanShellContext)
    {
        if (type == Integer.MAX_VALUE) {
            throw new UnsupportedOperationException("Return an InterceptorMetaData object in getMetaData to be able to add payload");
        }
        DefaultPayloadInfo pi = new DefaultPayloadInfo(descriptor, beanShellContext, type);
        AnnotationHandler.fillAnnotationInfo(pi, true);
        return pi;
    }

    /**
     * Example: for an ArrayList instance and java.util.Collection, the answer is computed once per
     * thread by walking from List to Collection and then served from the cache.
     */
    public boolean implementsInterface(Object obj, String className)
    {
        if (obj == null) {
            return false;
        }
        Class clazz = obj.getClass();
        Map localClassEntry = (Map) classToPropertiesTL.get();
        Map propertyToEntryMap = (Map) localClassEntry.get(clazz);
        if (propertyToEntryMap == null) {
            propertyToEntryMap = new HashMap();
            localClassEntry.put(clazz, propertyToEntryMap);
        }
        Boolean hasProperty = (Boolean) propertyToEntryMap.get(className);
        if (hasProperty == null) {
            hasProperty = checkImplementsInterface(clazz, className);
            propertyToEntryMap.put(className, hasProperty);
        }

        return hasProperty.booleanValue();
    }

    /**
     * Exact, case-sensitive comparison of both names; className and methodName must be non-null.
     */
    public boolean isTargetMethod(String className, String methodName, String expectedClassName, String expectedMethodName)
    {
        return className.equals(expectedClassName) && methodName.equals(expectedMethodName);
    }

    public boolean isRecording()
    {
        return recording;
    }

    public int getInstrumentedIdentifier()
    {
        return getType();
    }

    /**
     * Checks the interfaces of the class and its superclasses and the interfaces they extend,
     * compared by name.
     */
    private static Boolean checkImplementsInterface(Class clazz, String className)
    {
        Class[] subInterfaces = clazz.getInterfaces();
        for (int i = 0; i < subInterfaces.length; i++) {
            // Recursing into each interface also covers the interfaces it extends, so List leads
            // to Collection.
            if (subInterfaces[i].getName().equals(className) || checkImplementsInterface(subInterfaces[i], className).booleanValue()) {
                return Boolean.TRUE;
            }
        }
        Class superClass = clazz.getSuperclass();
        // The superclass chain ends at null above Object, and getSuperclass of an interface is
        // also null; either case gives FALSE.
        return superClass == null ? Boolean.FALSE : checkImplementsInterface(superClass, className);
    }

    public InterceptionMethod[] getInterceptionMethods()
    {
        // Null for probes that do not intercept methods.
        return probe instanceof InterceptorProbe ? ((InterceptorProbe) probe).getInterceptionMethods() : null;
    }

    //--------------------------------------------------------------------------------------
    // Payloads
    //--------------------------------------------------------------------------------------

    public Map getMap()
    {
        return map;
    }

    public void push(PayloadInfo payload)
    {
        payloadStack.push(payload);
    }

    public PayloadInfo pop()
    {
        // Popping an empty stack returns null instead of failing.
        if (payloadStack.isEmpty()) {
            return null;
        }
        return (PayloadInfo) payloadStack.pop();
    }

    public boolean isPayloadStackEmpty()
    {
        return payloadStack.isEmpty();
    }

    //--------------------------------------------------------------------------------------
    // Creating events
    //--------------------------------------------------------------------------------------

    public String getOpenEventDescription(Object instance)
    {
        // Lookup only: an unknown instance yields null and is not registered.
        if (instance != null) {
            ControlObjectInfo info = getControlObjectInfo(instance, false, false, false);
            if (info != null && info.getDescriptor() != null) {
                Descriptor descriptor = info.getDescriptor();
                return descriptor != null ? descriptor.getText() : null;
            }
        }
        return null;
    }

    /**
     * Returns the descriptor after setting the state. A customStartState of -1 or below gives the
     * inactive state 3, 0 gives 10 and 2 gives 12; insertInMap decides whether an unseen instance
     * gets a new info.
     */
    public Descriptor getOpenEventDescriptor(Object instance, int customStartState, boolean insertInMap)
    {
        if (instance != null) {
            ControlObjectInfo info = getControlObjectInfo(instance, false, false, insertInMap);
            if (info != null) {
                // custom states start at 10, 3 is the inactive state
                info.setCurrentState(customStartState > -1 ? customStartState + 10 : 3);
                return info.getDescriptor();
            }
        }
        return null;
    }

    // event types: 1 is open, 2 is close, 10 and above are custom events
    private LinkedDurationEvent newEvent(int type, Object instance)
    {
        LinkedDurationEvent event = newEvent(type);
        if (instance != null) {
            // type 1 marks the lookup as an open, so no synthetic open is built; type 2 marks a
            // close, so an unseen instance gets no info at all.
            ControlObjectInfo info = getControlObjectInfo(instance, type == 1, type == 2);
            event.setControlObjectInfo(info);
        }
        return event;
    }

    private LinkedDurationEvent newEvent(int type)
    {
        LinkedDurationEvent event;
        // Without meta data a plain LinkedDurationEvent is used. Otherwise the factory chooses the
        // class from the event type and the secondary-payload setting, and the result must be a
        // LinkedDurationEvent for the cast to succeed.
        if (metaData == null) {
            event = new LinkedDurationEvent(type);
        }
        else {
            EventType eventType = metaData.getEventType();
            event = (LinkedDurationEvent) BaseProbeEvent.create(type, metaData.isSecondaryPayloads(), eventType, true);
        }
        return event;
    }

    private LinkedDurationEvent createEvent(int type, BasePayloadInfo payloadInfo, Object instance)
    {
        return newEvent(type, instance).init(payloadInfo);
    }

    public ProbeEvent createOpenEvent(PayloadInfo payloadInfo, Object instance)
    {
        return createEvent(1, (BasePayloadInfo) payloadInfo, instance);
    }

    public ProbeEvent createCloseEvent(PayloadInfo payloadInfo, Object instance)
    {
        return createEvent(2, (BasePayloadInfo) payloadInfo, instance);
    }

    public ProbeEvent createCustomEvent(PayloadInfo payloadInfo, int customType, Object instance)
    {
        // Custom types are offset by 10, so customType 0 becomes event type 10.
        return createEvent(10 + customType, (BasePayloadInfo) payloadInfo, instance);
    }

    public ProbeEvent createOpenEvent(String description, Object instance)
    {
        return newEvent(1, instance).init(description);
    }

    /**
     * No instance is given, so the event carries no control object info.
     */
    public ProbeEvent createPossibleOpenEvent(String description)
    {
        return newEvent(1, null).init(description);
    }

    public ProbeEvent createOpenEvent(String description, Object instance, Object[] additionalParameters)
    {
        return createOpenEvent(description, instance, 0, additionalParameters);
    }

    public ProbeEvent createOpenEvent(String description, Object instance, int additionalType, Object[] additionalParameters)
    {
        // Looked up as an open, so a new info gets no synthetic open event. additionalType and
        // additionalParameters are stored on the info, not on the event.
        LinkedDurationEvent event = newEvent(1);
        if (instance != null) {
            ControlObjectInfo info = getControlObjectInfo(instance, true, false);
            if (info != null) {
                event.setControlObjectInfo(info);
                info.setType(additionalType);
                info.setAdditionalData(additionalParameters);
            }
        }
        return event.init(description);
    }

    public ProbeEvent createCloseEvent(Object instance)
    {
        LinkedDurationEvent event = newEvent(2);
        // close is true: an unseen instance gets no info and the event gets a null description,
        // while a known instance reuses the descriptor recorded at its open.
        ControlObjectInfo info = getControlObjectInfo(instance, false, true);
        if (info != null) {
            event.setControlObjectInfo(info);
            event.init(info.getDescriptor());
        }
        else {
            event.init((String) null);
        }
        return event;
    }

    public ProbeEvent createCloseEvent(String description, Object instance)
    {
        return newEvent(2, instance).init(description);
    }

    public ProbeEvent createCustomEvent(String description, int customType, Object instance)
    {
        return newEvent(10 + customType, instance).init(description);
    }

    public void addEvent(ProbeEvent probeEvent)
    {
        // Counts the event once in its sum group.
        addEvent(probeEvent, 1);
    }

    //--------------------------------------------------------------------------------------
    // Adding events to the list of currently active events
    //--------------------------------------------------------------------------------------

    public void addEvent(ProbeEvent probeEvent, final int nonSoloCount)
    {
        // All bookkeeping runs under eventMonitor, so it never interleaves with writeEvents
        // swapping collections or setRecording creating them.
        synchronized (eventMonitor) {
            if (!recording) {
                return;
            }

            final LinkedDurationEvent event = (LinkedDurationEvent) probeEvent;
            boolean add = true;

            // Events of objects marked as unused are dropped entirely.
            if (event.getControlObjectInfo() == UNUSED_CONTROL_OBJECT) {
                return;
            }

            final int type = event.getType();

            ControlObjectInfo controlObjectInfo = event.getControlObjectInfo();

            if (controlObjectInfo != null) {
                // An open initializes the info from the event and registers it as open.
                // openIdInfos is non-null here because recording only becomes true after
                // setRecording has created it.
                if (type == 1) {
                    controlObjectInfo.init(event, metaData);
                    openIdInfos.put(controlObjectInfo.getId(), controlObjectInfo);
                }
                else if (type == 2) {
                    // A close for an id that is not open, such as a second close of the same
                    // object, updates nothing and is not stored as an event.
                    if (openIdInfos.remove(controlObjectInfo.getId()) == null) {
                        add = false;
                    }
                    else {
                        controlObjectInfo.setCloseEvent(event);
                        closedIdInfos.add(controlObjectInfo);
                    }
                }
                else {
                    // Sum group choice: with no meta data or no sum names, every custom event
                    // counts in group 0; otherwise it counts only if its custom type maps to a
                    // group. Example: type 13 gives customType 3, and a mapping from 3 to 1 counts
                    // it in group 1.
                    int sumGroupIndex;
                    if (metaData == null || metaData.getSumNames().length == 0) {
                        sumGroupIndex = 0;
                    }
                    else {
                        sumGroupIndex = -1;
                    }
                    int customType = event.getType() - 10;
                    if (customType >= 0 && metaData != null) {
                        Integer customSumGroupIndex = (Integer) metaData.getCustomTypeToSumGroupIndex().get(customType);
                        if (customSumGroupIndex != null) {
                            sumGroupIndex = customSumGroupIndex.intValue();
                        }
                    }
                    if (sumGroupIndex > -1) {
                        controlObjectInfo.countOtherEvent(event, sumGroupIndex, nonSoloCount);
                    }

                    // Only events of type 10 and above reach the trackers.
                    if (customType >= 0) {
                        controlObjectDescriptionTracker.trackEvent(controlObjectInfo, customType, event);
                        controlObjectIdTracker.trackEvent(controlObjectInfo, customType, event);
                    }
                }
            }
            // With event recording off, control objects are still updated above, but the event
            // itself is not kept.
            if (eventRecording && add) {
                if (type != 1 && type != 2) {
                    events.add(event);
                }
                else {
                    openCloseEvents.add(event);
                }
            }

            // Per-interval telemetry accumulators. Type 5 adds both a count and a duration so
            // storeTelemetryValues can average them.
            if (event.getType() >= 10 && customTypeToTelemetryDescriptors != null) {
                List customIds = (List) customTypeToTelemetryDescriptors.get(event.getType() - 10);
                if (customIds != null && telemetryArrays != null) {
                    for (int i = 0; i < customIds.size(); i++) {
                        TelemetryDescriptor desc = (TelemetryDescriptor) customIds.get(i);
                        // 3: event count, 4: throughput, 5: average duration
                        if (desc.getType() == 3) {
                            countTelemetryData[desc.getIndex()]++;
                        }
                        else if (desc.getType() == 4) {
                            throughputTelemetryData[desc.getIndex()] += event.getThroughput();
                        }
                        else if (desc.getType() == 5) {
                            countTelemetryData[desc.getIndex()]++;
                            durationTelemetryData[desc.getIndex()] += event.getDuration();
                        }
                    }
                }
            }
        }
    }

    /**
     * Payloads stamped at or before AnnotationHandler.resetTime belong to an earlier period and
     * are ignored.
     */
    public void addHotspotOnlyPayload(BasePayloadInfo payloadInfo)
    {
        if (payloadInfo.getTimeStampMicro() > AnnotationHandler.resetTime) {
            hotspotTracker.trackHotspot(payloadInfo);
            addHotspotOnlyPayload(payloadInfo, true);
        }
    }

    /**
     * Merges the payload into an existing hotspot or adds it; if the hotspot limit is exceeded and
     * checkConsolidate is set, the hotspots are consolidated.
     */
    private void addHotspotOnlyPayload(BasePayloadInfo payloadInfo, boolean checkConsolidate)
    {
        // Payloads serve as both key and value, so an equal payload already present absorbs this
        // one through merge instead of being replaced.
        BasePayloadInfo existing = (BasePayloadInfo) hotspotPayloadMap.get(payloadInfo);
        if (existing != null) {
            existing.merge(payloadInfo);

            if (existing instanceof RecordingWithSecondaryPayloadInfo) {
                ((RecordingWithSecondaryPayloadInfo) existing).addSecondaryPayloads(payloadInfo.getSecondaryPayloads());
            }
        }
        else {
            // Reads the volatile field once, so the null check and the use see the same map.
            ConcurrentHashMap newDescriptors = tempNewDescriptors;
            if (newDescriptors != null) {
                payloadInfo.addAllDescriptors(newDescriptors);
            }
            // new payload added
            hotspotPayloadMap.put(payloadInfo, payloadInfo);

            // The size is checked again under eventMonitor, so threads that waited for another
            // thread's consolidation do not prune a second time.
            if (checkConsolidate && hotspotPayloadMap.size() > MAXIMUM_HOTSPOT_PAYLOADS) {
                synchronized (eventMonitor) {
                    if (hotspotPayloadMap.size() > MAXIMUM_HOTSPOT_PAYLOADS) {
                        consolidateHotspots();
                        AnnotationHandler.consolidateDescriptors();
                    }
                }
            }
        }
    }

    // removes all hotspots whose descriptor's summed time is at or below the median
    private void consolidateHotspots()
    {
        // Example: descriptor sums of 5, 10, 20 and 40 give index 2 and median 20, so only
        // payloads of the descriptor summing to 40 remain. With sums 1, 2, 3 the median is 2 and
        // only the 3 remains. The sums come from payloadInfo.getTime(4). Any error is printed and
        // may leave the map partly pruned.
        try {
            Map descriptorToCount = new HashMap();
            Iterator iterator = hotspotPayloadMap.values().iterator();
            while (iterator.hasNext()) {
                final BasePayloadInfo payloadInfo = (BasePayloadInfo) iterator.next();
                MutableLong mutableLong = (MutableLong) descriptorToCount.get(payloadInfo.getDescriptor());
                if (mutableLong == null) {
                    mutableLong = new MutableLong();
                    descriptorToCount.put(payloadInfo.getDescriptor(), mutableLong);
                }
                mutableLong.value += payloadInfo.getTime(4);
            }
            long[] counts = new long[descriptorToCount.size()];
            int i = 0;
            for (Iterator it = descriptorToCount.values().iterator(); it.hasNext();) {
                MutableLong mutableLong = (MutableLong) it.next();
                counts[i++] = mutableLong.value;
            }
            Arrays.sort(counts);
            int index = descriptorToCount.size() / 2;
            long median = counts[index];
            iterator = hotspotPayloadMap.values().iterator();
            while (iterator.hasNext()) {
                final BasePayloadInfo payloadInfo = (BasePayloadInfo) iterator.next();
                MutableLong mutableLong = (MutableLong) descriptorToCount.get(payloadInfo.getDescriptor());
                if (mutableLong != null && mutableLong.value <= median) {
                    iterator.remove();
                }
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }

    //--------------------------------------------------------------------------------------
    // Handling hotspots
    //--------------------------------------------------------------------------------------

    public void addPayloadInfo(PayloadInfo payloadInfo)
    {
        BasePayloadInfo info = (BasePayloadInfo) payloadInfo;
        if (info.getTimeStampMicro() > AnnotationHandler.resetTime) {
            // Call tree annotation only happens when annotation is enabled and both CPU and call
            // tree recording are active; the hotspot is recorded either way.
            if (annotatePayloads && Agent.isCpuRecording() && Agent.isCallTreeRecording()) {
                AnnotationHandler.addCallTreePayload(info);
            }
            addHotspotOnlyPayload(info);
        }
    }

    /**
     * Changes the cap only of collections that already exist; collections created later take
     * AnnotationHandler.getEventCap().
     */
    public void updateEventCap(int newCap)
    {
        synchronized (eventMonitor) {
            if (events != null) {
                events.setCap(newCap);
            }
            if (openCloseEvents != null) {
                openCloseEvents.setCap(newCap);
            }
            if (closedIdInfos != null) {
                closedIdInfos.setCap(newCap);
            }
        }
    }

    public boolean isEventRecording()
    {
        return eventRecording;
    }

    /**
     * Remembers whether recording was on, then stops without event recording and clears all
     * recorded data so resumeRecording can start clean.
     */
    public void stopAndStoreRecording()
    {
        storedRecording = recording;
        if (recording) {
            setRecording(false, false, true);
            reset();
        }
    }

    public void resumeRecording()
    {
        // Restarts with event recording off, whatever it was before the stop.
        if (storedRecording) {
            setRecording(true, false, true);
        }
    }

    /**
     * Stopping only clears the flag and keeps the collections for writeEvents. With
     * reactToCpuRecording, stopping an active recording sets wasRecording and stores the
     * eventRecording argument, so writeRecordingInfo reports the finished session.
     */
    public final void setRecording(boolean recording, boolean eventRecording, boolean reactToCpuRecording)
    {
        if (!recording) {
            synchronized (eventMonitor) {
                boolean currentRecording = this.recording;
                this.recording = false;
                if (currentRecording && reactToCpuRecording) {
                    wasEventRecording = eventRecording;
                    this.wasRecording = true;
                }
            }
        }
        else {
            synchronized (eventMonitor) {
                this.eventRecording = eventRecording;

                // start with fresh hotspots and events if not recording yet
                if (!this.recording) {
                    // When recording switches from off to on, old hotspots and events are
                    // discarded; open and closed control object infos are kept if they still
                    // exist.
                    resetHotspots();
                    events = null;
                    openCloseEvents = null;
                }

                if (events == null) {
                    events = new LinkedProbeEventCollection(AnnotationHandler.getEventCap());
                }
                if (openCloseEvents == null) {
                    openCloseEvents = new LinkedProbeEventCollection(AnnotationHandler.getEventCap());
                }
                if (openIdInfos == null) {
                    openIdInfos = new IntKeyOpenHashMap();
                }
                if (closedIdInfos == null) {
                    closedIdInfos = new CappedList(AnnotationHandler.getEventCap());
                }

                boolean currentRecording = this.recording;
                this.recording = true;
                this.wasRecording = true;
                this.wasEventRecording = eventRecording;

                // Telemetry buffers are created only when recording switches on, so restarting an
                // active recording keeps the samples gathered so far. customTelemetryData is
                // created only for a TelemetryProbe that declares custom telemetries.
                if (!currentRecording) {
                    MetaDataImpl metaData = getMetaData();
                    if (metaData != null && metaData.isTelemetry() && metaData.getTelemetryCount() > 0) {
                        if (metaData.getCustomTelemetryCount() > 0 && probe instanceof TelemetryProbe) {
                            customTelemetryData = new int[metaData.getCustomTelemetryCount()];
                        }

                        countTelemetryData = new int[metaData.getTelemetryCount()];
                        durationTelemetryData = new int[metaData.getTelemetryCount()];
                        throughputTelemetryData = new int[metaData.getTelemetryCount()];

                        telemetryArrays = new IntArrayList[metaData.getTelemetryCount()];
                        for (int i = 0; i < telemetryArrays.length; i++) {
                            telemetryArrays[i] = new IntArrayList();
                        }
                    }
                }
            }
        }
    }

    //--------------------------------------------------------------------------------------
    // Write current events
    //--------------------------------------------------------------------------------------

    public void writeEvents(DataOutputStream out, byte[] layoutData, CallTreeCollector collector, boolean freeResources,
            Set itemList) throws IOException
    {
        // Stream layout: additional data, open control objects, closed control objects, then
        // open/close events and other events each prefixed by true, and a final false that ends
        // the events.
        MetaDataImpl metaData = getMetaData();
        AdditionalDataInfo.write(metaData, out);

        // With freeResources, the collections are swapped for empty ones under the lock and the
        // detached ones are written after it, so addEvent is blocked only while the open infos are
        // written.
        if (freeResources) {
            CappedList closedInfos;
            ProbeEventCollection events;
            ProbeEventCollection openCloseEvents;
            synchronized (eventMonitor) {
                closedInfos = closedIdInfos;
                events = this.events;
                openCloseEvents = this.openCloseEvents;
                this.events = this.events == null ? null : this.events.newCollection();
                this.openCloseEvents = this.openCloseEvents == null ? null : this.openCloseEvents.newCollection();
                closedIdInfos = closedIdInfos == null ? null : new CappedList(closedIdInfos.getCap());

                // In this mode, only open infos flagged as changed are written.
                writeIdInfos(out, itemList, metaData, openIdInfos != null ? openIdInfos.values() : null, true);

                // if the probe is not recording, discard the open control objects
                if (!recording) {
                    // After recording stops, the open infos are dropped. An object seen again gets
                    // reinserted into the new map by getControlObjectInfo.
                    if (openIdInfos != null && openIdInfos.size() > 0) {
                        openIdInfos = new IntKeyOpenHashMap();
                    }
                }
            }
            writeIdInfos(out, itemList, metaData, closedInfos, false);

            // open and close events are written before the other events
            writeEventObjects(openCloseEvents, layoutData, collector, out, itemList);
            writeEventObjects(events, layoutData, collector, out, itemList);
        }
        else {
            // Without freeResources, everything is written under the lock and nothing is cleared.
            synchronized (eventMonitor) {
                writeIdInfos(out, itemList, metaData, openIdInfos != null ? openIdInfos.values() : null, false);
                writeIdInfos(out, itemList, metaData, closedIdInfos, false);

                // open and close events are written before the other events
                writeEventObjects(openCloseEvents, layoutData, collector, out, itemList);
                writeEventObjects(events, layoutData, collector, out, itemList);
            }
        }

        // Ends the event sequence, since writeEventObjects writes no end marker of its own.
        out.writeBoolean(false);
    }

    /**
     * Each written info is prefixed by true and the sequence ends with false even for a null
     * collection, so the reader always finds a terminator. reportChangedOnly skips unchanged infos
     * and is also passed on to write.
     */
    private void writeIdInfos(DataOutputStream out, Set itemList, MetaDataImpl metaData, Collection idInfos, boolean reportChangedOnly)
            throws IOException
    {
        if (idInfos != null) {
            Iterator e = idInfos.iterator();
            while (e.hasNext()) {
                final ControlObjectInfo controlObjectInfo = (ControlObjectInfo) e.next();

                if (!reportChangedOnly || controlObjectInfo.isChanged()) {
                    out.writeBoolean(true);
                    controlObjectInfo.write(out, metaData, itemList, reportChangedOnly);
                }
            }
        }
        out.writeBoolean(false);
    }

    private void writeEventObjects(ProbeEventCollection collection, byte[] layoutData, CallTreeCollector collector,
                                   DataOutputStream out, Set dnToFullyInitializedItemList) throws IOException
    {
        if (collection != null) {
            MetaDataImpl metaData = getMetaData();
            ProbeEventCollection.ProbeDataIterator it = collection.iterator();
            while (it.hasNext()) {
                final BaseProbeEvent event = (BaseProbeEvent) it.next();
                out.writeBoolean(true);
                event.write(out, layoutData, metaData, dnToFullyInitializedItemList);

                // With a collector, the call tree of each event and of each of its secondary
                // events is registered once.
                if (collector != null) {
                    addCallTree(collector, event);

                    SecondaryEvent[] newSecondaryEvents = event.getSecondaryEvents();
                    if (newSecondaryEvents != null) {
                        for (int i = 0; i < newSecondaryEvents.length; i++) {
                            addCallTree(collector, newSecondaryEvents[i]);
                        }
                    }
                }
            }
        }
    }

    private void addCallTree(CallTreeCollector collector, BaseProbeEvent event)
    {
        int callTreeId = event.getCallTreeId();

        // An id of 0 means no thread or no call tree. isNew also records the id, so later events
        // with the same call tree are skipped.
        if (event.getThreadId() != 0 && callTreeId != 0 && collector.isNew(callTreeId)) {
            collector.addNewCallTree(callTreeId, event.getThreadId());
        }
    }

    //--------------------------------------------------------------------------------------
    // Getters
    //--------------------------------------------------------------------------------------

    public MetaDataImpl getMetaData()
    {
        return metaData;
    }

    public int getType()
    {
        return type;
    }

    public int getInstrumentationType()
    {
        // Defaults to 1 for probes that are not interceptor probes.
        return probe instanceof AbstractInterceptorProbe ? ((AbstractInterceptorProbe) probe).getInstrumentationType() : 1;
    }

    public void setConfiguration(AgentProbeConfig probeConfig, ProbeState newProbeState, boolean userEnabled)
    {
        // STATE_UNCHANGED keeps the current state, but the probe still receives the call.
        if (newProbeState != ProbeState.STATE_UNCHANGED) {
            this.state = newProbeState;
        }
        if (probe instanceof AbstractProbe) {
            ((AbstractProbe) probe).setConfiguration(probeConfig, newProbeState, userEnabled);
        }
    }

    //--------------------------------------------------------------------------------------
    // InterceptorProbe interface
    //--------------------------------------------------------------------------------------

    public void interceptionEnter(Object that, Class declaringClass, String declaringClassName, String methodName,
            String signature, Object[] params) throws Throwable
    {
        ((InterceptorProbe) probe).interceptionEnter(this, that, declaringClass, declaringClassName, methodName, signature, params);
    }

    /**
     * Like interceptionEnter, this requires an InterceptorProbe, since the cast throws
     * ClassCastException otherwise. This context is passed in so the probe can create events.
     */
    public void interceptionExit(Object that, Class declaringClass, String declaringClassName, String methodName,
            String signature, Object returnValue) throws Throwable
    {
        ((InterceptorProbe) probe).interceptionExit(this, that, declaringClass, declaringClassName, methodName, signature, returnValue);
    }

    public void interceptionExceptionExit(Object that, Class declaringClass, String declaringClassName, String methodName,
            String signature, final Throwable throwable) throws Throwable
    {
        ((InterceptorProbe) probe).interceptionExceptionExit(this, that, declaringClass, declaringClassName, methodName, signature, throwable);
    }

    /**
     * With meta data, recording starts only if the meta data asks for recording on startup; false
     * goes through setRecording's stop branch. Event recording is requested in both cases.
     */
    public void startCustomProbeRecording()
    {
        MetaDataImpl metaData = getMetaData();

        if (metaData != null) {
            setRecording(metaData.isRecordOnStartup(), true, true);
        }
        else {
            setRecording(true, true, true);
        }
    }

    public boolean isHidden()
    {
        // A disabled probe counts as hidden even when hidden is false.
        return hidden || state == ProbeState.STATE_DISABLED;
    }

    //--------------------------------------------------------------------------------------
    // Reset all recorded data
    //--------------------------------------------------------------------------------------

    public void reset()
    {
        // Drops all event and control object state under eventMonitor, then tracking state under
        // its own lock; the two locks are taken one after the other, never nested. With
        // telemetryArrays null, storeTelemetryValues does nothing until setRecording rebuilds the
        // arrays.
        synchronized (eventMonitor) {
            recording = false;
            events = null;
            openCloseEvents = null;
            openIdInfos = null;
            closedIdInfos = null;
            telemetryArrays = null;
            resetHotspots();
        }
        synchronized (trackingInfoToData) {
            previousTrackingData.clear();
            trackingInfoToData.clear();

            hotspotTracker.clear();
            controlObjectIdTracker.clear();
            controlObjectDescriptionTracker.clear();
        }
    }

    //--------------------------------------------------------------------------------------
    // Handle sampling
    //--------------------------------------------------------------------------------------

    /**
     * Samples all open control objects while recording and the probe is not disabled.
     */
    public void doControlObjectSampling(long completedTime)
    {
        // Any Throwable ends the sampling pass without being reported.
        try {
            if (recording && state != ProbeState.STATE_DISABLED) {
                for (Iterator it = openIdInfos.values().iterator(); it.hasNext();) {
                    ControlObjectInfo coi = (ControlObjectInfo) it.next();
                    if (coi != null) {
                        coi.doControlObjectSampling(completedTime);
                    }
                }
            }
        }
        catch (Throwable t) {
        }
    }

    /**
     * Called by doSampling while the probe is not recording.
     */
    public void expungeStaleEntries()
    {
        // invoke a map operation so that stale weak entries are removed from the map
        objectToInfo.containsKey(null);
    }

    /**
     * checkTrackingOptions runs first, so an invalid combination throws before anything changes.
     * Adding an info that is already present does nothing; otherwise its data is registered with
     * the tracker for its object type.
     */
    public void setTracking(TrackingInfo info, boolean add, boolean keepAfterRemove)
    {
        ProbeObjectType objectType = info.getObjectType();
        ProbeValueType valueType = info.getValueType();
        String[] descriptions = info.getDescriptions();

        TrackingData trackingData;
        checkTrackingOptions(objectType, valueType);

        if (add) {
            synchronized (trackingInfoToData) {
                if (trackingInfoToData.containsKey(info)) {
                    return;
                }

                trackingData = new TrackingData(info, metaData);
                trackingInfoToData.put(info, trackingData);
            }

            if (objectType == ProbeObjectType.HOTSPOT) {
                hotspotTracker.addTracking(descriptions, trackingData);
            }
            else if (objectType == ProbeObjectType.CONTROL_OBJECT_FROM_DESCRIPTION) {
                controlObjectDescriptionTracker.addTracking(descriptions, trackingData);
            }
            else if (objectType == ProbeObjectType.CONTROL_OBJECT_FROM_ID) {
                controlObjectIdTracker.addTracking(descriptions, trackingData);
            }
        }
        else {
            synchronized (trackingInfoToData) {
                trackingData = (TrackingData) trackingInfoToData.remove(info);
            }

            if (trackingData != null) {
                if (objectType == ProbeObjectType.HOTSPOT) {
                    hotspotTracker.removeTracking(descriptions, trackingData);
                }
                else if (objectType == ProbeObjectType.CONTROL_OBJECT_FROM_DESCRIPTION) {
                    controlObjectDescriptionTracker.removeTracking(descriptions, trackingData);
                }
                else if (objectType == ProbeObjectType.CONTROL_OBJECT_FROM_ID) {
                    controlObjectIdTracker.removeTracking(descriptions, trackingData);
                }
                // Kept data is written by writeTelemetries until a resetting write clears it.
                if (keepAfterRemove) {
                    synchronized (trackingInfoToData) {
                        previousTrackingData.add(trackingData);
                    }
                }
            }
        }
    }

    private void checkTrackingOptions(ProbeObjectType objectType, ProbeValueType valueType)
    {
        // Hotspots never support throughput. With meta data, throughput also needs the THROUGHPUT
        // event type, and the object type must be among the trackable objects.
        if (objectType == ProbeObjectType.HOTSPOT && valueType == ProbeValueType.THROUGHPUT) {
            throw new IllegalArgumentException("throughput not available for hotspots");
        }

        if (metaData != null) {
            if (valueType == ProbeValueType.THROUGHPUT && metaData.getEventType() != EventType.THROUGHPUT) {
                throw new IllegalArgumentException("throughput not available");
            }
            if (!metaData.getTrackableObjects().contains(objectType)) {
                throw new IllegalArgumentException(objectType + " not available");
            }
        }
    }

    /**
     * Returns true when any tracking entry was sampled or telemetry values were stored, regardless
     * of what values were sampled.
     */
    public boolean doSampling(final int sampling)
    {
        boolean wasTrackingOrTelemetriesNonzero = false;
        if (recording && state != ProbeState.STATE_DISABLED) {
            synchronized (trackingInfoToData) {
                for (Iterator iterator = trackingInfoToData.values().iterator(); iterator.hasNext();) {
                    final TrackingData trackingData = (TrackingData) iterator.next();
                    trackingData.doSampling(sampling);
                    wasTrackingOrTelemetriesNonzero = true;
                }
            }
            if (telemetryArrays != null && telemetryArrays.length > 0) {
                // The first sample into empty lists records its sampling index as the start of the
                // series; for example, sampling 42 makes list position 0 stand for tick 42.
                if (telemetryArrays[0].size() == 0) {
                    timeStartIndex = sampling;
                }

                try {
                    storeTelemetryValues(arrayReceiver);
                    wasTrackingOrTelemetriesNonzero = true;

                }
                catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
        else {
            // An idle probe uses the sampling tick to purge collected control objects.
            expungeStaleEntries();
        }
        return wasTrackingOrTelemetriesNonzero;
    }

    //--------------------------------------------------------------------------------------
    // Telemetries
    //--------------------------------------------------------------------------------------

    public void storeTelemetryValues(TelemetryDataReceiver receiver)
    {
        // metaData is non-null whenever telemetryArrays exists, because setRecording creates the
        // arrays only from meta data.
        if (telemetryArrays == null || telemetryArrays.length <= 0) {
            return;
        }
        // The probe fills customTelemetryData first, and its entries are then consumed in list
        // order.
        if (customTelemetryData != null) {
            ((TelemetryProbe) probe).fillTelemetryData(this, customTelemetryData);
        }

        int customTelemetryIndex = 0;
        List telemetries = metaData.getTelemetries();
        // Descriptors with a negative index are skipped. Example for type 5: a duration sum of 300
        // over 4 events stores 75, using integer division, and both accumulators are then zeroed.
        for (int i = 0; i < telemetries.size(); i++) {
            TelemetryDescriptor desc = (TelemetryDescriptor) telemetries.get(i);
            if (desc.getIndex() > -1) {
                switch (desc.getType()) {
                    case 1:
                        // custom telemetry, filled by the probe
                        receiver.store(desc.getIndex(), customTelemetryData[customTelemetryIndex++]);
                        break;
                    case 2:
                        // number of open control objects
                        receiver.store(desc.getIndex(), openIdInfos.size());
                        break;
                        // filled during probe events
                    case 3:
                        receiver.store(desc.getIndex(), countTelemetryData[desc.getIndex()]);
                        countTelemetryData[desc.getIndex()] = 0;
                        break;
                    case 4:
                        receiver.store(desc.getIndex(), throughputTelemetryData[desc.getIndex()]);
                        throughputTelemetryData[desc.getIndex()] = 0;
                        break;
                    case 5:
                        int averageDuration;
                        if (countTelemetryData[desc.getIndex()] > 0) {
                            averageDuration = durationTelemetryData[desc.getIndex()] / countTelemetryData[desc.getIndex()];
                        }
                        else {
                            averageDuration = 0;
                        }
                        durationTelemetryData[desc.getIndex()] = 0;
                        countTelemetryData[desc.getIndex()] = 0;
                        receiver.store(desc.getIndex(), averageDuration);
                        break;
                    default:
                        receiver.store(desc.getIndex(), 45660);
                }
            }
        }
    }

    /**
     * Lets storeTelemetryValues feed either the sample arrays or another consumer.
     */
    public static interface TelemetryDataReceiver
    {
        void store(int index, int value);
    }

    /**
     * Appends each value to the list for its descriptor index; doSampling uses it.
     */
    private class ArrayReceiver implements TelemetryDataReceiver
    {
        public void store(int index, int value)
        {
            telemetryArrays[index].add(value);
        }
    }

    /**
     * Layout: the start index, the sample lists, then each current and each kept previous
     * TrackingData prefixed by true, ending with false. With reset, the lists and the start index
     * are cleared after writing.
     */
    public void writeTelemetries(DataOutputStream out, boolean reset) throws IOException
    {
        out.writeInt(timeStartIndex);

        writeIntArrays(out, telemetryArrays, reset);
        if (reset) {
            timeStartIndex = 0;
        }

        synchronized (trackingInfoToData) {
            Iterator infoIterator = trackingInfoToData.values().iterator();
            while (infoIterator.hasNext()) {
                final TrackingData trackingData = (TrackingData) infoIterator.next();
                out.writeBoolean(true);
                trackingData.write(out, reset);
            }
            for (int i = 0; i < previousTrackingData.size(); i++) {
                TrackingData data = (TrackingData) previousTrackingData.get(i);
                out.writeBoolean(true);
                data.write(out, reset);
            }
            if (reset) {
                previousTrackingData.clear();
            }

            out.writeBoolean(false);
        }
    }

    /**
     * Reads the format of writeIntArrays: the list count, then each list's length and values.
     * Example: 2, 2, 1, 2, 1, 3 gives [1, 2] and [3].
     */
    public static IntArrayList[] readIntArrays(DataInput in) throws IOException
    {
        int len = in.readInt();
        IntArrayList[] result = new IntArrayList[len];
        for (int i = 0; i < len; i++) {
            int len2 = in.readInt();
            result[i] = new IntArrayList(len2);
            for (int j = 0; j < len2; j++) {
                result[i].add(in.readInt());
            }
        }
        return result;
    }

    /**
     * A null array writes a count of 0, which reads back as an empty array. Each list in the array
     * must be non-null.
     */
    public static void writeIntArrays(DataOutput out, IntArrayList[] arrays, boolean reset) throws IOException
    {
        if (arrays == null) {
            out.writeInt(0);
        }
        else {
            out.writeInt(arrays.length);
            for (int i = 0; i < arrays.length; i++) {
                IntArrayList arr = arrays[i];
                out.writeInt(arr.size());
                for (int j = 0; j < arr.size(); j++) {
                    out.writeInt(arr.get(j));
                }
                if (reset) {
                    arr.clear();
                }
            }
        }
    }

    public boolean hasTelemetryData()
    {
        // Only the first sample list is checked for samples; any registered or kept tracking data
        // also counts.
        return ((telemetryArrays != null && telemetryArrays.length > 0 && telemetryArrays[0] != null && telemetryArrays[0].size() > 0)
                || trackingInfoToData.size() > 0 || previousTrackingData.size() > 0);
    }

    public boolean hasRecordingInfo()
    {
        return recording || wasRecording;
    }

    public void writeRecordingInfo(DataOutputStream out) throws IOException
    {
        out.writeBoolean(recording);
        out.writeBoolean(wasRecording);
        out.writeBoolean(eventRecording);
        out.writeBoolean(wasEventRecording);
        // Clearing after writing makes each finished session reported once.
        wasRecording = false;
        wasEventRecording = false;
    }

    //--------------------------------------------------------------------------------------
    // Hotspots
    //--------------------------------------------------------------------------------------

    public void resetHotspots()
    {
        // Cleared under eventMonitor, the same lock that guards consolidation.
        synchronized (eventMonitor) {
            hotspotPayloadMap.clear();
        }
    }

    public Collection getHotspotPayloads()
    {
        return hotspotPayloadMap.values();
    }

    public void saveHotspotEntries(DataOutputStream out) throws IOException
    {
        Iterator it = hotspotPayloadMap.values().iterator();
        while (it.hasNext()) {
            final BasePayloadInfo payloadInfo = (BasePayloadInfo) it.next();
            // Payloads with a zero count are skipped. Each saved one is prefixed by true and the
            // list ends with false; metaData must be non-null here.
            if (payloadInfo.getCount() > 0) {
                out.writeBoolean(true);
                payloadInfo.save(out, metaData.isSecondaryPayloads());
            }
        }
        out.writeBoolean(false);
    }

    /**
     * Reassigns call tree ids: callTreeIds[i] maps to backupIds[i], so backupIds needs at least as
     * many entries. Example: ids {7} and backups {70} move a payload from call tree 7 to 70. A
     * lookup result of 0 is treated as no mapping, and that payload stays as it is.
     */
    public void moveHotspotPayloads(long[] callTreeIds, long[] backupIds, final boolean toNormalHotspots)
    {
        LongToLongHashMap callTreeIdHashMap = new LongToLongHashMap();
        for (int i = 0; i < callTreeIds.length; i++) {
            callTreeIdHashMap.put(callTreeIds[i], backupIds[i]);
        }

        List filteredList = new ArrayList();
        Iterator it = hotspotPayloadMap.values().iterator();
        while (it.hasNext()) {
            final BasePayloadInfo payloadInfo = (BasePayloadInfo) it.next();
            if (payloadInfo == null) {
                continue;
            }
            long newCallTreeId = callTreeIdHashMap.get(payloadInfo.getCallTreeId());
            if (newCallTreeId != 0) {
                // The payload is removed before its call tree id changes and put back afterwards.
                it.remove();
                payloadInfo.setCallTreeId(newCallTreeId);
                filteredList.add(payloadInfo);
            }
        }

        for (int i = 0; i < filteredList.size(); i++) {
            BasePayloadInfo payloadInfo = (BasePayloadInfo) filteredList.get(i);
            // With toNormalHotspots, moved payloads merge with equal ones already present, without
            // consolidation; otherwise they are put directly and replace an equal entry.
            if (toNormalHotspots) {
                addHotspotOnlyPayload(payloadInfo, false);
            }
            else {
                hotspotPayloadMap.put(payloadInfo, payloadInfo);
            }
        }
    }

    //--------------------------------------------------------------------------------------
    // Annotation
    //--------------------------------------------------------------------------------------

    public void setAnnotatePayloads(boolean annotatePayloads)
    {
        this.annotatePayloads = annotatePayloads;
    }

    /**
     * Sets descriptors that are added to newly inserted hotspot payloads and adds them to all existing ones.
     */
    public void addAllDescriptors(ConcurrentHashMap newDescriptors)
    {
        tempNewDescriptors = newDescriptors;
        Iterator iterator = hotspotPayloadMap.values().iterator();
        while (iterator.hasNext()) {
            final BasePayloadInfo payloadInfo = (BasePayloadInfo) iterator.next();
            payloadInfo.addAllDescriptors(newDescriptors);
        }
    }

    public void finishAddingDescriptors()
    {
        tempNewDescriptors = null;
    }

    public boolean isCustomProbe()
    {
        return customProbe;
    }

    public void setCustomProbe(boolean customProbe)
    {
        this.customProbe = customProbe;
        if (customProbe) {
            // A custom probe without a meta data script has no meta data and annotates nothing.
            annotatePayloads = metaData != null && metaData.isAnnotatePayloads();
        }
    }

    public boolean isTriggerProbe()
    {
        return triggerProbe;
    }

    public void setTriggerProbe(boolean triggerProbe)
    {
        this.triggerProbe = triggerProbe;
        // A trigger probe takes annotatePayloads from the meta data, so it needs meta data to be
        // present.
        if (triggerProbe) {
            annotatePayloads = metaData.isAnnotatePayloads();
        }
    }

    /**
     * Mutable sum holder, so consolidateHotspots can accumulate per descriptor without replacing
     * map values.
     */
    private static class MutableLong
    {
        long value;
    }

    /**
     * Gathers the call trees first seen while events are written, together with the thread manager
     * ids of their events. The set passed in is updated by isNew, so the caller sees each id
     * added.
     */
    public static class CallTreeCollector
    {
        private IntSet addedCallTrees;
        private IntList newCallTrees = new IntArrayList();
        private LongSet threadManagers = new LongOpenHashSet();

        public CallTreeCollector(IntSet addedCallTreeSet)
        {
            this.addedCallTrees = addedCallTreeSet;
        }

        public IntList getNewCallTrees()
        {
            return newCallTrees;
        }

        public LongSet getThreadManagers()
        {
            return threadManagers;
        }

        public void addNewCallTree(int callTreeId, long threadManagerId)
        {
            newCallTrees.add(callTreeId);
            threadManagers.add(threadManagerId);
        }

        public boolean isNew(int callTreeId)
        {
            // Relies on add returning true only for an id not yet in the set.
            return addedCallTrees.add(callTreeId);
        }
    }

}
