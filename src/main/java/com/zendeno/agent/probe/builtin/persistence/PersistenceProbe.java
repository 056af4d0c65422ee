/*
 * Tracks persistence work on each thread and turns it into events and payloads: entity actions,
 * batched statement executions, queries and flushes. Callers bracket each operation with enter,
 * exit and exception-exit methods. Per-thread state objects hold the current action, batch and
 * query, while shared maps link actions, query objects and entities to payloads, query info and
 * origins across those calls. An action's payload is created in enterExecuteAction and emitted in
 * exitExecuteAction; for a batched action it is emitted in exitExecuteBatch instead, with the
 * batch time and secondary payloads split evenly among the batched actions.
 */
package com.zendeno.agent.probe.builtin.persistence;

import com.zendeno.agent.probe.AbstractProbe;
import com.zendeno.agent.probe.AnnotationHandler;
import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.agent.probe.events.SecondaryEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.payload.MergedPayloadInfo;
import com.zendeno.agent.probe.payload.RecordingWithSecondaryPayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.structures.Origin;
import com.zendeno.agent.util.collection.WeakIdentityHashMap;
import com.zendeno.api.agent.probe.InterceptorContext;
import com.zendeno.api.agent.probe.ProbeMetaData;
import com.zendeno.api.agent.probe.ThreadLocalStack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Single shared instance, reached through getInstance; the nested payload classes read its
 * metaData for operation-name prefixes.
 */
public class PersistenceProbe extends AbstractProbe {
    /**
     * Operation type codes; they index the customTypeNames array in getMetaData and are the ids
     * listed in its telemetry definitions, so their order must stay in step with that array.
     */
    public static final int TYPE_QUERY = 0;
    public static final int TYPE_SQL_QUERY = 1;
    public static final int TYPE_CRITERIA = 2;
    public static final int TYPE_FILTER = 3;
    public static final int TYPE_GET = 4;
    public static final int TYPE_REMOVE = 5;
    public static final int TYPE_INSERT = 6;
    public static final int TYPE_UPDATE = 7;
    public static final int TYPE_COLLECTION_REMOVE = 8;
    public static final int TYPE_COLLECTION_UPDATE = 9;

    /**
     * Per-thread stack of origins for nested persist calls, kept balanced by enterPersistNew and
     * exitPersistNew.
     */
    private ThreadLocalStack persistOriginStack = new ThreadLocalStack();
    /**
     * Each thread lazily gets its own ExecuteState, so the current action is never seen by another
     * thread.
     */
    private ThreadLocal executeState = new ThreadLocal() {
        @Override
        protected Object initialValue() {
            return new ExecuteState();
        }
    };
    /**
     * Per-thread batch context; the same instance is reused and re-initialised for each outermost
     * batch execution.
     */
    private ThreadLocal batchPayload = new ThreadLocal() {
        @Override
        protected Object initialValue() {
            return new BatchPayloadInfo();
        }
    };
    /**
     * Per-thread query context: nesting depth, the query payload and any flush timed inside it.
     */
    private ThreadLocal queryState = new ThreadLocal() {
        @Override
        protected Object initialValue() {
            return new QueryState();
        }
    };
    /**
     * Statement or batcher object to the set of actions added to it; this map is not a
     * synchronized wrapper, so every access is wrapped in synchronized on the map itself.
     */
    private final Map statementOrBatcherToActions = new WeakIdentityHashMap();
    /**
     * Entity object to the Origin recorded for it, read when an action or a persist call starts.
     */
    Map objectToOrigin = Collections.synchronizedMap(new WeakIdentityHashMap());
    /**
     * Action to its pending payload, so a batch exit can find the payloads of actions whose own
     * exit deferred emission.
     */
    Map actionToPayload = Collections.synchronizedMap(new WeakIdentityHashMap());
    /**
     * Query object to the description and type captured at its creation; getQueryInfo removes the
     * entry when reading it.
     */
    Map queryObjectToInfo = Collections.synchronizedMap(new WeakIdentityHashMap());
    private static PersistenceProbe persistenceProbe = new PersistenceProbe();

    public static PersistenceProbe getInstance() {
        return persistenceProbe;
    }

    /**
     * Attaches a secondary payload, and while event recording also a typed secondary event, to the
     * first live context in this order: an active batch, else the executing action's payload, else
     * the current query's payload unless a flush is running. With none of these the input is
     * dropped. Each payload is wrapped in a new MergedPayloadInfo.
     */
    public void addSecondaryPayload(BasePayloadInfo secondaryPayloadInfo, int type) {
        BatchPayloadInfo batchPayloadInfo = this.getBatchPayload();
        if (batchPayloadInfo.active) {
            batchPayloadInfo.addSecondaryPayload(new MergedPayloadInfo(secondaryPayloadInfo));
            if (contextImpl.isEventRecording()) {
                batchPayloadInfo.addSecondaryEvent(new SecondaryEvent(type, secondaryPayloadInfo));
            }
        } else {
            ExecuteState executeStateIns = this.getExecuteState();
            if (executeStateIns.payloadInfo != null) {
                executeStateIns.payloadInfo.addSecondaryPayload(new MergedPayloadInfo(secondaryPayloadInfo));
                if (contextImpl.isEventRecording()) {
                    executeStateIns.payloadInfo.addSecondaryEvent(new SecondaryEvent(type, secondaryPayloadInfo));
                }
            } else {
                QueryState queryStateIns = this.getQueryState();
                // Secondary work done during a flush is not charged to the enclosing query.
                if (queryStateIns.payloadInfo != null && !queryStateIns.inFlush) {
                    queryStateIns.payloadInfo.addSecondaryPayload(new MergedPayloadInfo(secondaryPayloadInfo));
                    if (contextImpl.isEventRecording()) {
                        queryStateIns.payloadInfo.addSecondaryEvent(new SecondaryEvent(type, secondaryPayloadInfo));
                    }
                }
            }
        }

    }

    public ProbeMetaData getMetaData() {
        // Telemetry ids are TYPE_ codes: 5, 6, 7 are remove, insert and update; 8 and 9 the
        // collection operations; 4, 0, 2 get, query and criteria; the average duration covers
        // query and criteria only. customTypeNames is indexed by the same codes.
        ProbeMetaData metaData = ProbeMetaData.create("JPA/Hibernate").payload(true).events(true).telemetry(true);
        (( MetaDataImpl) metaData).deferredOperations(true);
        (( MetaDataImpl) metaData).secondaryPayloads(true);
        (( MetaDataImpl) metaData).startTelemetryGroup("Entity Operation Count", true, "op", true);
        (( MetaDataImpl) metaData).addCountTelemetry("Entity Operations", new int[]{5, 6, 7}, "eo", false);
        (( MetaDataImpl) metaData).addCountTelemetry("Collection Operations", new int[]{8, 9}, "co", false);
        (( MetaDataImpl) metaData).startTelemetryGroup("Query Count");
        (( MetaDataImpl) metaData).addCountTelemetry("Queries", new int[]{4, 0, 2}, "qu", true);
        (( MetaDataImpl) metaData).startTelemetryGroup("Query Duration");
        (( MetaDataImpl) metaData).addAverageDurationTelemetry("Average Query Duration", new int[]{0, 2}, "ad", true);
        (( MetaDataImpl) metaData).customTypeNames(new String[]{"Query", "SQL Query", "Criteria", "Filter", "Get", "Remove", "Insert", "Update", "Collection remove", "Collection update"});
        (( MetaDataImpl) metaData).formatPayloadOperation(true);
        return metaData;
    }

    /**
     * Only the outermost call takes the statement's action set out of the shared map and
     * initialises the batch, which sets depth to 1; nested calls just deepen. Removing the entry
     * means actions added later start a new set. A statement with no recorded actions gives
     * actions null, and exitExecuteBatch then emits nothing.
     */
    void enterExecuteBatch(BatchPayloadInfo batchPayloadInfo, Object statementOrBatcherObject, boolean statement) {
        if (batchPayloadInfo.depth == 0) {
            Map actionMap;
            synchronized (this.statementOrBatcherToActions) {
                actionMap = (Map) this.statementOrBatcherToActions.remove(statementOrBatcherObject);
                batchPayloadInfo.init(actionMap != null ? actionMap.values() : null, statement);
            }
        } else {
            ++batchPayloadInfo.depth;
        }

    }

    /**
     * Drops any actions collected for this statement or batcher, so they are not attributed to a
     * later execution.
     */
    void clearBatch(Object statementOrBatcherObject) {
        synchronized (this.statementOrBatcherToActions) {
            this.statementOrBatcherToActions.remove(statementOrBatcherObject);
        }
    }

    /**
     * Records that an action joined the batch for this statement. A null action falls back to the
     * thread's executing action; if both are null, only the batch flag is set. Setting
     * executeState.batch makes exitExecuteAction leave the payload to exitExecuteBatch.
     */
    void addToBatch(Object statementOrBatcherObject, Object action) {
        ExecuteState executeState = this.getExecuteState();
        if (action == null) {
            action = executeState.action;
        }

        executeState.batch = true;
        if (action != null) {
            Map map;
            synchronized (this.statementOrBatcherToActions) {
                map = (Map) this.statementOrBatcherToActions.get(statementOrBatcherObject);
                if (map == null) {
                    map = new IdentityHashMap();
                    this.statementOrBatcherToActions.put(statementOrBatcherObject, map);
                }

                // The identity map works as a set: adding the same action twice keeps one entry,
                // so that action gets a single time share.
                map.put(action, action);
            }
        }

    }

    /**
     * Unwinds nesting on failure without emitting anything for the batch.
     */
    void exceptionExitExecuteBatch(BatchPayloadInfo batchPayloadInfo) {
        if (batchPayloadInfo.depth > 0) {
            --batchPayloadInfo.depth;
        }

    }

    /**
     * Emits batched work when the outermost batch ends. With n actions, each action other than the
     * thread's executing one gets 1/n of the batch time plus the apportioned secondaries, and a
     * clone of its payload is emitted here; the executing action's payload is only timed and is
     * left to exitExecuteAction. Any throwable goes to AnnotationHandler.handleThrowable instead
     * of propagating into the intercepted call.
     */
    void exitExecuteBatch(BatchPayloadInfo batchPayloadInfo, InterceptorContext ic) {
        try {
            if (batchPayloadInfo.depth > 0) {
                --batchPayloadInfo.depth;
            }

            if (batchPayloadInfo.depth == 0) {
                ExecuteState executeState = this.getExecuteState();
                Object currentAction = executeState.action;
                if (batchPayloadInfo.actions != null && batchPayloadInfo.actions.size() > 0) {
                    batchPayloadInfo.calculateTime();
                    Collection apportionedSecondaryPayloads = this.getApportionedSecondaryPayloads(batchPayloadInfo);
                    Collection apportionedSecondaryEvents = null;
                    if (contextImpl.isEventRecording()) {
                        apportionedSecondaryEvents = this.getApportionedSecondaryEvents(batchPayloadInfo);
                    }

                    // Once the executing action is seen, skipExecutor stays true. Batch is cleared
                    // on the first pass in any case, so exitExecuteAction will emit the executor's
                    // own payload.
                    boolean skipExecutor = false;
                    for (Object action : batchPayloadInfo.actions) {
                        boolean isCurrent = action == currentAction;
                        if (!skipExecutor) {
                            skipExecutor = isCurrent;
                            executeState.batch = false;
                        }

                        // Removing the entry means each pending payload is emitted at most once;
                        // actions whose payload was never created or is already gone are skipped.
                        PersistencePayloadInfo payloadInfo = (PersistencePayloadInfo) this.actionToPayload.remove(action);
                        if (payloadInfo != null && ic.isRecording()) {
                            payloadInfo.addSecondaryPayloads(apportionedSecondaryPayloads);
                            payloadInfo.addSecondaryEvents(apportionedSecondaryEvents);
                            if (!isCurrent) {
                                payloadInfo.addTime(batchPayloadInfo, 1.0D / (double) batchPayloadInfo.actions.size());
                                this.addEventAndPayload((PersistencePayloadInfo) payloadInfo.clone());
                            }
                        }
                    }

                    // the executing action only gets the time share of the other batched actions
                    BasePayloadInfo executorPayloadInfo = executeState.payloadInfo;
                    if (executorPayloadInfo != null) {
                        // Example with 4 actions, the executor among them: it gets 1/4 × 3 = 0.75
                        // of the batch time. If the executor was not in the set, it gets the whole
                        // batch time, factor 1.0.
                        executorPayloadInfo.addTime(batchPayloadInfo, skipExecutor ? 1.0D / (double) batchPayloadInfo.actions.size() * (double) (batchPayloadInfo.actions.size() - 1) : 1.0D);
                    }
                }
            }
        } catch (Throwable e) {
            AnnotationHandler.handleThrowable(e);
        }

    }

    /**
     * Builds an event for the payload's type and attaches its secondary events when event
     * recording is on. The payload's events are then discarded before the payload itself is added.
     * The event description drops the operation-name prefix, see getEventDescription.
     */
    void addEventAndPayload(PersistencePayloadInfo payloadInfo) {
        BaseProbeEvent eventParams = (BaseProbeEvent) contextImpl.createCustomEvent(payloadInfo, payloadInfo.eventType, null);
        if (contextImpl.isEventRecording() && payloadInfo.getSecondaryEvents() != null) {
            eventParams.secondaryEvents((SecondaryEvent[]) payloadInfo.getSecondaryEvents().toArray(new SecondaryEvent[payloadInfo.getSecondaryEvents().size()]));
        }

        payloadInfo.discardEvents();
        eventParams.description(payloadInfo.getEventDescription());
        contextImpl.addEvent(eventParams);
        contextImpl.addPayloadInfo(payloadInfo);
    }

    /**
     * Divides each secondary event's duration by the number of batched actions, in place; the same
     * collection is then attached to every batched action.
     */
    Collection getApportionedSecondaryEvents(BatchPayloadInfo batchPayloadInfo) {
        Collection secondaryEvents = batchPayloadInfo.getSecondaryEvents();
        if (secondaryEvents != null) {
            for (SecondaryEvent secondaryEvent : (Collection<SecondaryEvent>) secondaryEvents) {
                secondaryEvent.setDuration(secondaryEvent.getDuration() / batchPayloadInfo.actions.size());
            }
        }

        return secondaryEvents;
    }

    /**
     * Returns copies, each carrying 1/n of the original's time and its count divided by n, leaving
     * the originals untouched. With 4 actions, a secondary payload with count 8 yields copies with
     * count 2.
     */
    Collection getApportionedSecondaryPayloads(BatchPayloadInfo batchPayloadInfo) {
        Collection secondaryPayloads = batchPayloadInfo.getSecondaryPayloads();
        if (secondaryPayloads != null) {
            Collection secondaryPayloads2 = new ArrayList(secondaryPayloads.size());
            for (BasePayloadInfo secondaryPayload : (Collection<BasePayloadInfo>) secondaryPayloads) {
                BasePayloadInfo secondaryPayload2 = new MergedPayloadInfo(secondaryPayload);
                // Time is cleared first, so the copy carries only the share added on the next
                // line.
                secondaryPayload2.discardTime();
                secondaryPayload2.addTime(secondaryPayload, 1.0D / (double) batchPayloadInfo.actions.size());
                secondaryPayload2.setCount(secondaryPayload2.getCount() / batchPayloadInfo.actions.size());
                secondaryPayloads2.add(secondaryPayload2);
            }

            secondaryPayloads = secondaryPayloads2;
        }

        return secondaryPayloads;
    }

    /**
     * A query, find or load starts on this thread; one nested in another ends inside it.
     */
    QueryState enterQuery() {
        QueryState queryState = this.getQueryState();
        queryState.depth++;
        return queryState;
    }

    /**
     * Emits the query only when the outermost query ends and recording is on; nested exits just
     * unwind depth. Flush time measured inside the query is subtracted, so the query's duration
     * excludes it. reset runs whether or not anything was emitted.
     */
    void exitQuery() {
        QueryState queryState = this.getQueryState();
        if (!queryState.exit()) {
            return;
        }
        if (contextImpl.isRecording() && queryState.payloadInfo != null) {
            queryState.payloadInfo.calculateTime();
            if (queryState.flushPayloadInfo != null) {
                queryState.payloadInfo.substractTime(queryState.flushPayloadInfo);
            }

            this.addEventAndPayload(queryState.payloadInfo);
        }

        queryState.reset();
    }

    /**
     * Failure path: at the outermost level the query payload is discarded without being emitted.
     */
    void exceptionExitQuery() {
        if (this.getQueryState().exit()) {
            this.getQueryState().reset();
        }
    }

    /**
     * Accessors for this thread's state; repeated calls on one thread return the same instance.
     */
    BatchPayloadInfo getBatchPayload() {
        return (BatchPayloadInfo) this.batchPayload.get();
    }

    ExecuteState getExecuteState() {
        return (ExecuteState) this.executeState.get();
    }

    QueryState getQueryState() {
        return (QueryState) this.queryState.get();
    }

    /**
     * Time is always computed. A payload not marked batched is emitted (when recording) and its
     * action mapping removed. A batched one is not emitted here and keeps its entry in
     * actionToPayload, so a later exitExecuteBatch can emit it with its time share. The thread
     * state is cleared in both cases.
     */
    void exitExecuteAction() {
        ExecuteState executeState = this.getExecuteState();
        if (executeState.payloadInfo != null) {
            executeState.payloadInfo.calculateTime();
            if (!executeState.batch) {
                if (contextImpl.isRecording()) {
                    this.addEventAndPayload(executeState.payloadInfo);
                }

                if (executeState.action != null) {
                    this.actionToPayload.remove(executeState.action);
                }
            }
        }

        executeState.action = null;
        executeState.payloadInfo = null;
    }

    /**
     * Failure path: forgets the pending payload and clears the thread state without emitting.
     */
    void exceptionExitExecuteAction() {
        ExecuteState executeState = this.getExecuteState();
        if (executeState.action != null) {
            this.actionToPayload.remove(executeState.action);
        }

        executeState.action = null;
        executeState.payloadInfo = null;
    }

    /**
     * Flush bracketing is delegated to the query state, which only times a flush that happens
     * inside a query with a payload.
     */
    public void enterFlush() {
        this.getQueryState().enterFlush();
    }

    public void exitFlush() {
        this.getQueryState().exitFlush();
    }

    /**
     * One-shot lookup: the entry is removed, so a second call for the same query object returns
     * null.
     */
    QueryInfo getQueryInfo(Object hibernateQueryObject) {
        return (QueryInfo) this.queryObjectToInfo.remove(hibernateQueryObject);
    }

    /**
     * Holds the description and type on the thread until the query object exists;
     * exitQueryCreation then binds them to it.
     */
    void enterQueryCreation(String description, int type) {
        this.getQueryState().queryInfo = new QueryInfo(description, type);
    }

    /**
     * Binds only if enterQueryCreation ran on this thread, then clears the pending info so it
     * cannot attach to a later query.
     */
    void exitQueryCreation(Object hibernateQueryObject) {
        QueryState queryState = this.getQueryState();
        if (queryState.queryInfo != null) {
            this.queryObjectToInfo.put(hibernateQueryObject, queryState.queryInfo);
            this.getQueryState().queryInfo = null;
        }

    }

    public void exceptionExitQueryCreation() {
        this.getQueryState().queryInfo = null;
    }

    /**
     * Starts a payload for an entity action. The origin is the primary object itself when it is an
     * OriginWithName, whose name then replaces the class name; otherwise it is the origin recorded
     * for that object. With no origin, nothing is tracked. reuse makes this the thread's executing
     * action; a non-null action is also mapped in actionToPayload so a batch exit can reach it.
     */
    void enterExecuteAction(Object action, Object primaryObject, int type, boolean reuse) {
        Origin origin;
        if (primaryObject instanceof OriginWithName) {
            origin = (OriginWithName) primaryObject;
        } else {
            origin = (Origin) this.objectToOrigin.get(primaryObject);
        }

        if (origin != null) {
            String className = origin instanceof OriginWithName ? ((OriginWithName) origin).name : primaryObject.getClass().getName();
            PersistencePayloadInfo payloadInfo = new PersistencePayloadInfo(className, type, origin);
            payloadInfo.setDeferred();
            AnnotationHandler.initTime(payloadInfo);
            if (reuse) {
                this.getExecuteState().init(action, payloadInfo);
            }

            if (action != null) {
                this.actionToPayload.put(action, payloadInfo);
            }
        }

    }

    /**
     * Prefers the origin of the innermost persist call, else whatever AnnotationHandler.getOrigin
     * returns.
     */
    Origin getCurrentOrigin() {
        Origin origin = this.getPersistOrigin();
        if (origin == null) {
            origin = AnnotationHandler.getOrigin();
        }

        return origin;
    }

    /**
     * Pushes exactly one entry per call so that exitPersistNew's pop stays balanced. An object
     * with no recorded origin inherits the enclosing persist's origin; at the outermost level null
     * is pushed.
     */
    void enterPersistNew(Object hibernatePersistNewObject) {
        if (hibernatePersistNewObject instanceof Origin) {
            this.persistOriginStack.push(hibernatePersistNewObject);
        } else {
            Origin origin = (Origin) this.objectToOrigin.get(hibernatePersistNewObject);
            this.persistOriginStack.push(origin == null && !this.persistOriginStack.isEmpty() ? this.persistOriginStack.peek() : origin);
        }

    }

    /**
     * Guarded pop, so an exit on an empty stack does nothing.
     */
    void exitPersistNew() {
        if (!this.persistOriginStack.isEmpty()) {
            this.persistOriginStack.pop();
        }

    }

    public Origin getPersistOrigin() {
        return !this.persistOriginStack.isEmpty() ? (Origin) this.persistOriginStack.peek() : null;
    }

    /**
     * Per-thread context for one outermost batch execution: the actions in it, the secondary
     * payloads and events gathered while it runs, and its nesting depth.
     */
    static class BatchPayloadInfo extends BasePayloadInfo {
        Collection actions;
        private List secondaryPayloads = new ArrayList();
        private List secondaryEvents = new ArrayList();
        boolean active = false;
        boolean statement;
        int depth = 0;

        private BatchPayloadInfo() {
            super((String) null);
        }

        public int getType() {
            return -14;
        }

        /**
         * Starts a fresh batch: earlier secondary data is cleared, annotation and timing info is
         * filled in by AnnotationHandler, and depth starts at 1 for the outermost call.
         */
        public void init(Collection actions, boolean statement) {
            this.statement = statement;
            this.secondaryPayloads.clear();
            this.secondaryEvents.clear();
            this.actions = actions;
            AnnotationHandler.fillAnnotationInfo(this, false);
            this.active = true;
            this.depth = 1;
        }

        /**
         * Deactivating also clears the collected data and resets depth, leaving the object ready
         * for the next init.
         */
        public void setActive(boolean active, boolean statement) {
            this.active = active;
            this.statement = statement;
            if (!active) {
                this.secondaryPayloads.clear();
                this.secondaryEvents.clear();
                this.actions = null;
                this.depth = 0;
            }

        }

        public void addSecondaryPayload(MergedPayloadInfo secondaryPayloadInfo) {
            this.secondaryPayloads.add(secondaryPayloadInfo);
        }

        public Collection getSecondaryPayloads() {
            return this.secondaryPayloads;
        }

        public List getSecondaryEvents() {
            return this.secondaryEvents;
        }

        public void addSecondaryEvent(SecondaryEvent secondaryEvent) {
            this.secondaryEvents.add(secondaryEvent);
        }
    }

    /**
     * The action currently executing on the thread and its payload; batch marks that the action
     * was added to a statement batch, so its emission is deferred.
     */
    static class ExecuteState {
        Object action;
        PersistencePayloadInfo payloadInfo;
        boolean batch;
        boolean flush;

        ExecuteState() {
        }

        /**
         * batch is reset because each new action counts as unbatched until addToBatch marks it.
         */
        public void init(Object action, PersistencePayloadInfo payloadInfo) {
            this.action = action;
            this.payloadInfo = payloadInfo;
            this.batch = false;
        }
    }

    /**
     * depth counts nested query entries; flushPayloadInfo times a flush that runs within the
     * query.
     */
    static class QueryState {
        PersistencePayloadInfo payloadInfo;
        BasePayloadInfo flushPayloadInfo;
        boolean updateDescription;
        /**
         * While true, addSecondaryPayload does not charge secondary payloads to the query.
         */
        private boolean inFlush;
        public QueryInfo queryInfo;
        int depth;

        QueryState() {
        }

        /**
         * @return whether the outermost query ends
         */
        boolean exit() {
            if (this.depth > 0) {
                --this.depth;
            }
            return this.depth == 0;
        }

        public void reset() {
            this.payloadInfo = null;
            this.flushPayloadInfo = null;
        }

        /**
         * Only a flush inside a query with a payload is timed; otherwise flushPayloadInfo stays
         * null and exitQuery subtracts nothing.
         */
        public void enterFlush() {
            if (this.payloadInfo != null) {
                this.inFlush = true;
                this.flushPayloadInfo = AnnotationHandler.fillAnnotationInfo(new BasePayloadInfo(), false);
            }

        }

        public void exitFlush() {
            if (this.flushPayloadInfo != null) {
                this.flushPayloadInfo.calculateTime();
            }

            this.inFlush = false;
        }
    }

    /**
     * Description and type captured when a query object is created, kept until the query runs.
     */
    static class QueryInfo {
        String description;
        int type;

        QueryInfo(String description, int type) {
            this.description = description;
            this.type = type;
        }
    }

    /**
     * Payload whose description is the operation name for eventType followed by the entity name;
     * eventType is one of the TYPE_ codes.
     */
    static class PersistencePayloadInfo extends RecordingWithSecondaryPayloadInfo {
        int eventType;

        public PersistencePayloadInfo(String name, int eventType, Origin origin) {
            super(PersistenceProbe.getInstance().metaData.getOperationName(eventType) + name, origin);
            this.eventType = eventType;
        }

        public void updateDescription(String entityName) {
            this.setDescription(PersistenceProbe.getInstance().metaData.getOperationName(this.eventType) + entityName);
        }

        public int getType() {
            return -14;
        }

        /**
         * Strips the operation-name prefix. If the description is shorter than the prefix, it is
         * returned whole: with a prefix of length 7 and a description of length 5, the full
         * description comes back.
         */
        public String getEventDescription() {
            String description = this.getDescription();
            int prefixLength = PersistenceProbe.getInstance().metaData.getOperationName(this.eventType).length();
            return description.length() >= prefixLength ? description.substring(prefixLength) : description;
        }
    }

    /**
     * Origin carrying an explicit entity name, which enterExecuteAction uses in place of the
     * primary object's class name.
     */
    public static class OriginWithName extends Origin {
        String name;

        public OriginWithName(Origin origin, String name) {
            super(origin);
            this.name = name;
        }
    }
}
