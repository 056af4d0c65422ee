/*
 * Hooks EclipseLink internals so that JPA query creation, query reads and finds, pre-query
 * flushes, per-object write calls, persisting of newly discovered objects and batched statements
 * are reported to the shared PersistenceProbe. interceptionEnter dispatches on the method name,
 * and on the owner for ManyToManyMapping, and opens an enter call that the matching branch of
 * interceptionExit or interceptionExceptionExit closes. objectToOrigin links entity clones, map
 * entries and data-modification event arrays to an Origin, so SQL run later during commit can be
 * attributed to them. A per-thread MappingState carries a many-to-many or removal origin down to
 * basicExecuteCall. A stack of AppendCallState compares batch list sizes, read by reflection, to
 * decide whether appendCall really added a statement.
 */
package com.zendeno.agent.probe.builtin.persistence;

import com.zendeno.agent.probe.AbstractInterceptorProbe;
import com.zendeno.agent.probe.AnnotationHandler;
import com.zendeno.agent.probe.structures.Origin;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;
import com.zendeno.api.agent.probe.ThreadLocalStack;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;

/**
 * One instance serves every method listed by getInterceptionMethods; cross-call state lives in the
 * static persistenceProbe, the per-thread mappingState and appendCallStack.
 */
public class EclipseLink23Probe extends AbstractInterceptorProbe {
    private static final String INIT = "<init>";
    private static final String EXECUTE_READ_QUERY = "executeReadQuery";
    private static final String POPULATE_ATTRIBUTES_FOR_CLONE = "populateAttributesForClone";
    private static final String REGISTER_NEW_OBJECT_CLONE = "registerNewObjectClone";
    private static final String BASIC_EXECUTE_CALL = "basicExecuteCall";
    private static final String APPEND_CALL = "appendCall";
    private static final String CLEAR = "clear";
    private static final String EXECUTE_BATCHED_STATEMENTS = "executeBatchedStatements";
    private static final String PERFORM_PRE_QUERY_FLUSH = "performPreQueryFlush";
    private static final String CREATE_NATIVE_QUERY = "createNativeQuery";
    private static final String CREATE_QUERY = "createQuery";
    private static final String PARAMETERIZED_SQLBATCH_WRITING_MECHANISM =
            "org/eclipse/persistence/internal/databaseaccess/ParameterizedSQLBatchWritingMechanism";
    private static final String DYNAMIC_SQLBATCH_WRITING_MECHANISM =
            "org/eclipse/persistence/internal/databaseaccess/DynamicSQLBatchWritingMechanism";
    private static final String EJBQUERY_IMPL = "org/eclipse/persistence/internal/jpa/EJBQueryImpl";
    /**
     * EJBQueryImpl's superclass since EclipseLink 2.5, which declares the query methods there.
     */
    private static final String QUERY_IMPL = "org/eclipse/persistence/internal/jpa/QueryImpl";
    /**
     * Owner strings are slash-separated internal names because the callbacks compare owner with
     * equals against these constants, as the EntityManagerImpl and ManyToManyMapping branches do.
     */
    private static final String ENTITY_MANAGER_IMPL = "org/eclipse/persistence/internal/jpa/EntityManagerImpl";
    /**
     * Static, so every instance of this probe reports into the same PersistenceProbe and shares
     * its objectToOrigin map.
     */
    private static PersistenceProbe persistenceProbe = PersistenceProbe.getInstance();
    private static final String UPDATE_FOREIGN_REFERENCE_SET = "updateForeignReferenceSet";
    private static final String PUT = "put";
    private static final String UNIT_OF_WORK_IMPL = "org/eclipse/persistence/internal/sessions/UnitOfWorkImpl";
    private static final String DISCOVER_AND_PERSIST_UNREGISTERED_NEW_OBJECTS =
            "discoverAndPersistUnregisteredNewObjects";
    private static final String MANY_TO_MANY_MAPPING = "org/eclipse/persistence/mappings/ManyToManyMapping";
    private static final String PERFORM_DATA_MODIFICATION_EVENT = "performDataModificationEvent";
    private static final String OBJECT_REMOVED_DURING_UPDATE = "objectRemovedDuringUpdate";
    private static final String ADD_DATA_MODIFICATION_EVENT = "addDataModificationEvent";
    private static final String EARLY_PRE_DELETE = "earlyPreDelete";
    public static final String FIND_INTERNAL = "findInternal";
    /**
     * Reflective members are resolved on first use and cached; each stays null until its lookup
     * succeeds, and a failed lookup is retried on the next call because the null check runs again.
     */
    private volatile Class modifyQueryClass;
    private volatile Method getObjectMethod;
    private volatile Method getAttributeNameMethod;
    private volatile Field parametersField;
    private volatile Field sqlStringsField;

    /**
     * initialValue gives each thread its own MappingState, so getMappingState never returns null;
     * an origin of null means no mapping write is in progress on that thread.
     */
    private ThreadLocal mappingState = new ThreadLocal() {
        @Override
        protected Object initialValue() {
            return new MappingState();
        }
    };
    /**
     * Holds one AppendCallState per appendCall in progress, pushed on entry and popped at normal
     * or exceptional exit; only the top entry is ever read.
     */
    private ThreadLocalStack appendCallStack = new ThreadLocalStack();

    @Override
    public void interceptionEnter(InterceptorContext interceptorContext, Object object, Class callerClass,
                                  String owner, String methodName, String fullMethodDesc, Object[] arguments) {
        // Entry work is skipped while not recording; the exit callbacks have no such check.
        if (!interceptorContext.isRecording()) {
            return;
        }
        if (methodName.equals(FIND_INTERNAL)) {
            // A payload already present on the returned state is left as is, so only a state
            // without one gets a description here.
            PersistenceProbe.QueryState queryState = persistenceProbe.enterQuery();
            if (queryState.payloadInfo == null) {
                // The description comes from the descriptor, so basicExecuteCall must not replace
                // it with SQL text.
                queryState.updateDescription = false;
                String description = arguments[0].toString();
                // Takes the text between the first "(" and the next space; for "Desc(pkg.Item -->
                // T)" i is 4 and j is 13, giving "pkg.Item". If either is missing the whole
                // toString is kept.
                int i = description.indexOf("(");
                int j = description.indexOf(" ", i);
                if (i > -1 && j > -1) {
                    description = description.substring(i + 1, j);
                }
                queryState.payloadInfo = new PersistenceProbe.PersistencePayloadInfo(description, 4, null);
            }
        } else if (methodName.equals(POPULATE_ATTRIBUTES_FOR_CLONE)) {
            Origin origin = persistenceProbe.getCurrentOrigin();
            // Arguments 0 and 2 are the two Object parameters of populateAttributesForClone; both
            // get the origin current at this point.
            persistenceProbe.objectToOrigin.put(arguments[0], origin);
            persistenceProbe.objectToOrigin.put(arguments[2], origin);
        } else if (methodName.equals(REGISTER_NEW_OBJECT_CLONE)) {
            // An origin already known for argument 0 is reused and copied to argument 1; only when
            // none is stored is the current origin used for both.
            Origin origin = (Origin) persistenceProbe.objectToOrigin.get(arguments[0]);
            if (origin == null) {
                origin = persistenceProbe.getCurrentOrigin();
            }
            persistenceProbe.objectToOrigin.put(arguments[0], origin);
            persistenceProbe.objectToOrigin.put(arguments[1], origin);
        } else if (methodName.equals(BASIC_EXECUTE_CALL)) {
            // Argument 2 is the DatabaseQuery; resolving through it loads ObjectLevelModifyQuery
            // from the query's own class loader.
            getQueryMethods(arguments[2]);
            if (modifyQueryClass.isAssignableFrom(arguments[2].getClass())) {
                try {
                    Object obj = getObjectMethod.invoke(arguments[2], OBJECTS_NO_PARAMETERS);
                    // Reports the call (argument 0) with the modified entity and an operation code
                    // derived from the query's class name, such as 6 for an InsertObjectQuery.
                    persistenceProbe.enterExecuteAction(arguments[0], obj, getOperationType(arguments[2].getClass()), true);
                } catch (Throwable t) {
                    AnnotationHandler.handleThrowable(t);
                }
            } else {
                MappingState mappingState = getMappingState();
                // A relation-table write set up by a ManyToManyMapping or removal event is
                // attributed to that mapping's origin and type instead of the query.
                if (mappingState.origin != null) {
                    persistenceProbe.enterExecuteAction(arguments[0], mappingState.origin, mappingState.type, true);
                } else {
                    PersistenceProbe.QueryState queryState = persistenceProbe.getQueryState();
                    // Only a read query whose description is still open gets the SQL text, as set
                    // by the executeReadQuery branch.
                    if (queryState.updateDescription) {
                        if (queryState.payloadInfo != null) {
                            Object databaseCall = arguments[0];
                            if (databaseCall != null) {
                                String sqlCall = databaseCall.toString();
                                // Strips the wrapper: "SQLCall(SELECT ID FROM T)" becomes "SELECT
                                // ID FROM T"; any other format leaves the description unchanged.
                                if (sqlCall != null && sqlCall.startsWith("SQLCall(") && sqlCall.endsWith(")")) {
                                    sqlCall = sqlCall.substring("SQLCall(".length(), sqlCall.length() - 1);
                                    queryState.payloadInfo.updateDescription(sqlCall);
                                }
                            }
                        }
                    }
                }
            }
        } else if (methodName.equals(PERFORM_PRE_QUERY_FLUSH)) {
            persistenceProbe.enterFlush();
        } else if (methodName.equals(ADD_DATA_MODIFICATION_EVENT)) {
            // Argument 1 is the event array; element 0 holds the event name compared below.
            Object[] eventCode = (Object[]) arguments[1];
            if (eventCode[0].equals("objectRemoved")) {
                MappingState mappingState = getMappingState();
                PersistenceProbe.OriginWithName origin = mappingState.origin;
                if (origin != null) {
                    // The array instance itself is the key, so performDataModificationEvent can
                    // find this origin when it later receives the same array.
                    persistenceProbe.objectToOrigin.put(arguments[1], origin);
                }
            }
        } else if (methodName.equals(PERFORM_DATA_MODIFICATION_EVENT)) {
            Object obj = ((Object[]) arguments[0])[0];
            if (obj.equals("objectRemoved")) {
                // Looks up by the event array given as argument 0; only a stored OriginWithName
                // arms the mapping state, with type 8.
                Object obj2 = persistenceProbe.objectToOrigin.get(arguments[0]);
                if (obj2 instanceof PersistenceProbe.OriginWithName) {
                    getMappingState().init((PersistenceProbe.OriginWithName) obj2, 8);
                }
            }
        } else if (owner.equals(MANY_TO_MANY_MAPPING)) {
            // Both lookups use the intercepted objects' class loaders; argument 0 is the modify or
            // write query, whose getObject yields the owning entity.
            getQueryMethods(arguments[0]);
            getDatabaseMappingMethods(object);
            try {
                Object object2 = getObjectMethod.invoke(arguments[0], OBJECTS_NO_PARAMETERS);
                Origin origin = (Origin) persistenceProbe.objectToOrigin.get(object2);
                if (origin != null) {
                    // Type 8 for objectRemovedDuringUpdate and earlyPreDelete, 9 for the other
                    // ManyToManyMapping methods; nothing is set when the entity has no known
                    // origin.
                    int type = 9;
                    if (methodName.equals(OBJECT_REMOVED_DURING_UPDATE) || methodName.equals(EARLY_PRE_DELETE)) {
                        type = 8;
                    }
                    // The name is entity class plus attribute, for an Order entity with an "items"
                    // mapping giving "pkg.Order.items"; the state lives until the exit branch
                    // clears it.
                    getMappingState().init(new PersistenceProbe.OriginWithName(origin, object2.getClass().getName() + "." + getAttributeNameMethod.invoke(object, OBJECTS_NO_PARAMETERS)), type);
                }
            } catch (Throwable t) {
                AnnotationHandler.handleThrowable(t);
            }
        } else if (methodName.equals(APPEND_CALL)) {
            // Saves the batch list size before appending, together with the DatabaseCall in
            // argument 1, so the exit can tell whether the call was added.
            appendCallStack.push(new AppendCallState(arguments[1], getAddedCallCount(object, callerClass)));
        } else if (methodName.equals(CLEAR)) {
            persistenceProbe.clearBatch(object);
        } else if (methodName.equals(EXECUTE_BATCHED_STATEMENTS)) {
            // record a still pending appended call before the batch runs
            checkLeaveAppendCall(object, callerClass, false);
            // The batch payload is fetched fresh from persistenceProbe here and again at exit.
            persistenceProbe.enterExecuteBatch(persistenceProbe.getBatchPayload(), object, false);
        } else if (methodName.equals(DISCOVER_AND_PERSIST_UNREGISTERED_NEW_OBJECTS)) {
            // Argument 0 is passed on as the object whose unregistered new objects are being
            // discovered.
            persistenceProbe.enterPersistNew(arguments[0]);
        } else if (methodName.equals(UPDATE_FOREIGN_REFERENCE_SET)) {
            // Argument 0 of updateForeignReferenceSet gets the current origin.
            persistenceProbe.objectToOrigin.put(arguments[0], persistenceProbe.getCurrentOrigin());
        } else if (methodName.equals(PUT)) {
            Origin origin = persistenceProbe.getCurrentOrigin();
            // The value of an IndirectMap put always gets the current origin.
            persistenceProbe.objectToOrigin.put(arguments[1], origin);
            // A key gets the origin only when it is neither a String nor a Number.
            if (!(arguments[0] instanceof String) && !(arguments[0] instanceof Number)) {
                persistenceProbe.objectToOrigin.put(arguments[0], origin);
            }
        } else if (methodName.equals(INIT)) {
            // EJBQueryImpl constructor: the query string in argument 0 is recorded with kind 0,
            // and the new instance is passed at exit.
            persistenceProbe.enterQueryCreation(arguments[0].toString(), 0);
        } else if (methodName.equals(CREATE_NATIVE_QUERY)) {
            persistenceProbe.enterQueryCreation(arguments[0].toString(), 1);
        } else if (methodName.startsWith(CREATE_QUERY)) {
            // startsWith also catches createQueryByExample; these forms have no query string to
            // record, so null is passed with kind 2.
            persistenceProbe.enterQueryCreation(null, 2);
        } else if (methodName.equals(EXECUTE_READ_QUERY)) {
            PersistenceProbe.QueryState queryState = persistenceProbe.enterQuery();
            if (queryState.payloadInfo == null) {
                queryState.updateDescription = false;
                // Reuses the QueryInfo recorded at creation for this query object; without one,
                // its toString with kind 0 stands in and the SQL text may later replace it.
                PersistenceProbe.QueryInfo queryInfo = persistenceProbe.getQueryInfo(object);
                if (queryInfo == null) {
                    queryInfo = new PersistenceProbe.QueryInfo(object.toString(), 0);
                    queryState.updateDescription = true;
                } else if (queryInfo.description == null) {
                    queryState.updateDescription = true;
                }
                // Unwraps a description like "EJBQueryImpl(select e from E e)" to "select e from E
                // e".
                if (queryInfo.description != null && queryInfo.description.startsWith("EJBQueryImpl(") &&
                        queryInfo.description.endsWith(")")) {
                    queryInfo.description = queryInfo.description.substring("EJBQueryImpl(".length(),
                            queryInfo.description.length() - 1);
                }
                queryState.payloadInfo = new PersistenceProbe.PersistencePayloadInfo(queryInfo.description, queryInfo.type, null);
            }
        }
    }

    @Override
    public void interceptionExit(InterceptorContext interceptorContext, Object object, Class callerClass,
                                 String owner, String methodName, String fullMethodDesc, Object returnValue) {
        // findInternal is also declared on EntityManagerImpl, so it must be tested before the
        // owner check below, which would otherwise treat it as query creation.
        if (methodName.equals(FIND_INTERNAL)) {
            persistenceProbe.exitQuery();
        } else if (methodName.equals(INIT)) {
            persistenceProbe.exitQueryCreation(object);
        } else if (owner.equals(ENTITY_MANAGER_IMPL)) {
            // Every other EntityManagerImpl method here creates a query; its returned Query is
            // handed over so later reads can find its QueryInfo.
            persistenceProbe.exitQueryCreation(returnValue);
        } else if (methodName.equals(EXECUTE_READ_QUERY)) {
            persistenceProbe.exitQuery();
        } else if (methodName.equals(BASIC_EXECUTE_CALL)) {
            persistenceProbe.exitExecuteAction();
        } else if (methodName.equals(APPEND_CALL)) {
            // Records the appended call if the list grew, then pops its state.
            checkLeaveAppendCall(object, callerClass, true);
        } else if (methodName.equals(PERFORM_PRE_QUERY_FLUSH)) {
            persistenceProbe.exitFlush();
        } else if (owner.equals(MANY_TO_MANY_MAPPING)) {
            // Also reached by performDataModificationEvent, which has no name branch here, so a
            // removal origin set on entry is cleared on exit too.
            getMappingState().origin = null;
        } else if (methodName.equals(DISCOVER_AND_PERSIST_UNREGISTERED_NEW_OBJECTS)) {
            persistenceProbe.exitPersistNew();
        } else if (methodName.equals(EXECUTE_BATCHED_STATEMENTS)) {
            PersistenceProbe.BatchPayloadInfo batchPayloadInfo = persistenceProbe.getBatchPayload();
            persistenceProbe.exitExecuteBatch(batchPayloadInfo, interceptorContext);
            // Once reported, setActive(false, false) is called on the same payload.
            batchPayloadInfo.setActive(false, false);
            // Resets the saved size of an enclosing appendCall to the list size after the batch,
            // so its exit counts only a statement appended after the batch ran; a statement
            // appended before it was already recorded on entry to executeBatchedStatements.
            if (appendCallStack.isEmpty() == false) {
                AppendCallState appendCallState = (AppendCallState) appendCallStack.peek();
                appendCallState.addedCallCount = getAddedCallCount(object, callerClass);
            }
        }
    }

    @Override
    public void interceptionExceptionExit(InterceptorContext interceptorContext, Object object,
                                          Class callerClass, String owner, String methodName, String fullMethodDesc, Throwable exception) {
        if (methodName.equals(FIND_INTERNAL)) {
            persistenceProbe.exceptionExitQuery();
        } else if (methodName.equals(INIT) || owner.equals(ENTITY_MANAGER_IMPL)) {
            // Query creation that throws, by constructor or by an EntityManagerImpl method, is
            // closed the same way for both.
            persistenceProbe.exceptionExitQueryCreation();
        } else if (methodName.equals(EXECUTE_READ_QUERY)) {
            persistenceProbe.exceptionExitQuery();
        } else if (methodName.equals(BASIC_EXECUTE_CALL)) {
            persistenceProbe.exceptionExitExecuteAction();
        } else if (methodName.equals(PERFORM_PRE_QUERY_FLUSH)) {
            // A failing flush is closed with the same exitFlush call as a normal one.
            persistenceProbe.exitFlush();
        } else if (methodName.equals(APPEND_CALL)) {
            if (appendCallStack.isEmpty() == false) {
                // A failed appendCall is popped without being recorded in the batch.
                appendCallStack.pop();
            }
        } else if (owner.equals(MANY_TO_MANY_MAPPING)) {
            getMappingState().origin = null;
        } else if (methodName.equals(DISCOVER_AND_PERSIST_UNREGISTERED_NEW_OBJECTS)) {
            persistenceProbe.exitPersistNew();
        } else if (methodName.equals(EXECUTE_BATCHED_STATEMENTS)) {
            // Mirrors the normal exit so an enclosing appendCall still compares against the list
            // size left after the failed batch.
            PersistenceProbe.BatchPayloadInfo batchPayloadInfo = persistenceProbe.getBatchPayload();
            persistenceProbe.exceptionExitExecuteBatch(batchPayloadInfo);
            batchPayloadInfo.setActive(false, false);
            if (appendCallStack.isEmpty() == false) {
                AppendCallState appendCallState = (AppendCallState) appendCallStack.peek();
                appendCallState.addedCallCount = getAddedCallCount(object, callerClass);
            }
        }
    }

    /**
     * Called with pop false on entry to executeBatchedStatements and with pop true at appendCall
     * exit.
     */
    private void checkLeaveAppendCall(Object object, Class callerClass, boolean pop) {
        if (appendCallStack.isEmpty() == false) {
            AppendCallState appendCallState = (AppendCallState) appendCallStack.peek();
            try {
                int count = getAddedCallCount(object, callerClass);
                // For a saved size of 2 and a current size of 3, the call is added; a size of -1
                // on both sides, as with an unrecognised caller, adds nothing.
                if (appendCallState.addedCallCount < count) {
                    persistenceProbe.addToBatch(object, appendCallState.getDataBaseCall());
                }
            } finally {
                if (pop) {
                    appendCallStack.pop();
                }
            }
        }
    }

    /**
     * Makes the private "parameters" list of ParameterizedSQLBatchWritingMechanism readable; the
     * lookup runs in a privileged block because setAccessible may be checked by a security
     * manager.
     */
    private void getParameterizedSQLBatchWritingMechanismFields(final Class clazz) {
        if (parametersField == null) {
            try {
                AccessController.doPrivileged(new PrivilegedExceptionAction() {
                    public Object run() throws Exception {
                        try {
                            Field field = clazz.getDeclaredField("parameters");
                            field.setAccessible(true);
                            parametersField = field;
                        } catch (Throwable t) {
                            AnnotationHandler.handleThrowable(t);
                        }
                        return null;
                    }
                });
            } catch (PrivilegedActionException e) {
                AnnotationHandler.handleThrowable(e);
            }
        }
    }

    /**
     * Same as the parameterized variant, for the private "sqlStrings" list of
     * DynamicSQLBatchWritingMechanism.
     */
    private void getDynamicSQLBatchWritingMechanismFields(final Class clazz) {
        if (sqlStringsField == null) {
            try {
                AccessController.doPrivileged(new PrivilegedExceptionAction() {
                    public Object run() throws Exception {
                        try {
                            Field field = clazz.getDeclaredField("sqlStrings");
                            field.setAccessible(true);
                            sqlStringsField = field;
                        } catch (Throwable t) {
                            AnnotationHandler.handleThrowable(t);
                        }
                        return null;
                    }
                });
            } catch (PrivilegedActionException e) {
                AnnotationHandler.handleThrowable(e);
            }
        }
    }

    /**
     * Chooses the list by the caller class name suffix and returns its size; -1 is returned when
     * the class matches neither mechanism or when reading fails, for example while the field is
     * still unresolved.
     */
    private int getAddedCallCount(Object mechanism, Class callerClass) {
        try {
            if (callerClass.getName().endsWith("ParameterizedSQLBatchWritingMechanism")) {
                getParameterizedSQLBatchWritingMechanismFields(callerClass);
                return ((ArrayList) parametersField.get(mechanism)).size();
            } else if (callerClass.getName().endsWith("DynamicSQLBatchWritingMechanism")) {
                getDynamicSQLBatchWritingMechanismFields(callerClass);
                return ((ArrayList) sqlStringsField.get(mechanism)).size();
            }
        } catch (Throwable t) {
            AnnotationHandler.handleThrowable(t);
        }
        return -1;
    }

    private MappingState getMappingState() {
        return (MappingState) mappingState.get();
    }

    /**
     * Receives the query class, not a caller; InsertObjectQuery gives 6, DeleteObjectQuery 5, and
     * every other modify query 7.
     */
    private int getOperationType(Class callerClass) {
        String name = callerClass.getName();
        if (name.endsWith("InsertObjectQuery")) {
            return 6;
        } else if (name.endsWith("DeleteObjectQuery")) {
            return 5;
        }
        return 7;
    }

    /**
     * Loads ObjectLevelModifyQuery and its getObject method through the query's class loader; both
     * are cached after the first successful lookup.
     */
    private void getQueryMethods(final Object query) {
        if (getObjectMethod == null) {
            try {
                AccessController.doPrivileged(new PrivilegedExceptionAction() {
                    public Object run() throws Exception {
                        try {
                            modifyQueryClass = Class.forName("org.eclipse.persistence.queries.ObjectLevelModifyQuery",
                                    true, query.getClass().getClassLoader());
                            getObjectMethod = modifyQueryClass.getMethod("getObject", CLASSES_NO_PARAMETERS);
                        } catch (Throwable t) {
                            AnnotationHandler.handleThrowable(t);
                        }
                        return null;
                    }
                });
            } catch (PrivilegedActionException e) {
                AnnotationHandler.handleThrowable(e);
            }
        }
    }

    /**
     * Loads DatabaseMapping.getAttributeName through the mapping's class loader, so the name is
     * read from whatever mapping subclass is intercepted.
     */
    private void getDatabaseMappingMethods(final Object mapping) {
        if (getAttributeNameMethod == null) {
            try {
                AccessController.doPrivileged(new PrivilegedExceptionAction() {
                    public Object run() throws Exception {
                        try {
                            Class mappingClass = Class.forName("org.eclipse.persistence.mappings.DatabaseMapping",
                                    true, mapping.getClass().getClassLoader());
                            getAttributeNameMethod = mappingClass.getMethod("getAttributeName", CLASSES_NO_PARAMETERS);
                        } catch (Throwable t) {
                            AnnotationHandler.handleThrowable(t);
                        }
                        return null;
                    }
                });
            } catch (PrivilegedActionException e) {
                AnnotationHandler.handleThrowable(e);
            }
        }
    }

    /**
     * Each entry gives owner, method name and exact JVM descriptor; only these overloads are
     * intercepted. Dispatch above goes by name, so a new entry whose name matches an existing
     * branch, such as put or clear, is handled by that branch.
     */
    @Override
    public InterceptionMethod[] getInterceptionMethods() {
        return new InterceptionMethod[]{
                new InterceptionMethod(ENTITY_MANAGER_IMPL, CREATE_NATIVE_QUERY,
                        "(Ljava/lang/String;)Ljavax/persistence/Query;"),
                new InterceptionMethod(ENTITY_MANAGER_IMPL, CREATE_NATIVE_QUERY,
                        "(Ljava/lang/String;Ljava/lang/Class;)Ljavax/persistence/Query;"),
                new InterceptionMethod(ENTITY_MANAGER_IMPL, CREATE_NATIVE_QUERY,
                        "(Ljava/lang/String;Ljava/lang/String;)Ljavax/persistence/Query;"),
                new InterceptionMethod(ENTITY_MANAGER_IMPL, CREATE_QUERY,
                        "(Lorg/eclipse/persistence/expressions/Expression;Ljava/lang/Class;)Ljavax/persistence/Query;"),
                new InterceptionMethod(ENTITY_MANAGER_IMPL, CREATE_QUERY,
                        "(Lorg/eclipse/persistence/queries/DatabaseQuery;)Ljavax/persistence/Query;"),
                new InterceptionMethod(ENTITY_MANAGER_IMPL, CREATE_QUERY,
                        "(Lorg/eclipse/persistence/queries/Call;)Ljavax/persistence/Query;"),
                new InterceptionMethod(ENTITY_MANAGER_IMPL, CREATE_QUERY,
                        "(Lorg/eclipse/persistence/queries/Call;Ljava/lang/Class;)Ljavax/persistence/Query;"),
                new InterceptionMethod(ENTITY_MANAGER_IMPL, CREATE_QUERY,
                        "(Ljavax/persistence/criteria/CriteriaQuery;)Ljavax/persistence/TypedQuery;"),
                new InterceptionMethod(ENTITY_MANAGER_IMPL, "createQueryByExample",
                        "(Ljava/lang/Object;)Ljavax/persistence/Query;"),
                new InterceptionMethod(ENTITY_MANAGER_IMPL, FIND_INTERNAL,
                        "(Lorg/eclipse/persistence/descriptors/ClassDescriptor;Lorg/eclipse/persistence/internal/sessions/AbstractSession;Ljava/lang/Object;Ljavax/persistence/LockModeType;Ljava/util/Map;)Ljava/lang/Object;"),
                new InterceptionMethod(EJBQUERY_IMPL, INIT,
                        "(Ljava/lang/String;Lorg/eclipse/persistence/internal/jpa/EntityManagerImpl;Z)V"),
                new InterceptionMethod(EJBQUERY_IMPL, EXECUTE_READ_QUERY, "()Ljava/lang/Object;"),
                new InterceptionMethod(EJBQUERY_IMPL, PERFORM_PRE_QUERY_FLUSH, "()V"),
                new InterceptionMethod(QUERY_IMPL, EXECUTE_READ_QUERY, "()Ljava/lang/Object;"),
                new InterceptionMethod(QUERY_IMPL, PERFORM_PRE_QUERY_FLUSH, "()V"),
                new InterceptionMethod("org/eclipse/persistence/internal/descriptors/ObjectBuilder",
                        POPULATE_ATTRIBUTES_FOR_CLONE,
                        "(Ljava/lang/Object;Lorg/eclipse/persistence/internal/identitymaps/CacheKey;Ljava/lang/Object;"
                                + "Lorg/eclipse/persistence/internal/sessions/AbstractSession;)V"),
                // EclipseLink 2.5 adds an Integer before the session; the arguments read stay at 0 and 2
                new InterceptionMethod("org/eclipse/persistence/internal/descriptors/ObjectBuilder",
                        POPULATE_ATTRIBUTES_FOR_CLONE,
                        "(Ljava/lang/Object;Lorg/eclipse/persistence/internal/identitymaps/CacheKey;Ljava/lang/Object;"
                                + "Ljava/lang/Integer;Lorg/eclipse/persistence/internal/sessions/AbstractSession;)V"),
                new InterceptionMethod(UNIT_OF_WORK_IMPL, REGISTER_NEW_OBJECT_CLONE,
                        "(Ljava/lang/Object;Ljava/lang/Object;Lorg/eclipse/persistence/descriptors/ClassDescriptor;)V"),
                new InterceptionMethod(UNIT_OF_WORK_IMPL, DISCOVER_AND_PERSIST_UNREGISTERED_NEW_OBJECTS,
                        "(Ljava/lang/Object;ZLjava/util/Map;Ljava/util/Map;Ljava/util/Map;Ljava/util/Set;)V"),
                new InterceptionMethod("org/eclipse/persistence/internal/sessions/AbstractSession", BASIC_EXECUTE_CALL,
                        "(Lorg/eclipse/persistence/queries/Call;Lorg/eclipse/persistence/internal/sessions/AbstractRecord;"
                                + "Lorg/eclipse/persistence/queries/DatabaseQuery;)Ljava/lang/Object;"),
                new InterceptionMethod(PARAMETERIZED_SQLBATCH_WRITING_MECHANISM, APPEND_CALL,
                        "(Lorg/eclipse/persistence/internal/sessions/AbstractSession;"
                                + "Lorg/eclipse/persistence/internal/databaseaccess/DatabaseCall;)V"),
                new InterceptionMethod(PARAMETERIZED_SQLBATCH_WRITING_MECHANISM, CLEAR, "()V"),
                new InterceptionMethod(PARAMETERIZED_SQLBATCH_WRITING_MECHANISM, EXECUTE_BATCHED_STATEMENTS,
                        "(Lorg/eclipse/persistence/internal/sessions/AbstractSession;)V"),
                new InterceptionMethod(DYNAMIC_SQLBATCH_WRITING_MECHANISM, APPEND_CALL,
                        "(Lorg/eclipse/persistence/internal/sessions/AbstractSession;"
                                + "Lorg/eclipse/persistence/internal/databaseaccess/DatabaseCall;)V"),
                new InterceptionMethod(DYNAMIC_SQLBATCH_WRITING_MECHANISM, CLEAR, "()V"),
                new InterceptionMethod(DYNAMIC_SQLBATCH_WRITING_MECHANISM, EXECUTE_BATCHED_STATEMENTS,
                        "(Lorg/eclipse/persistence/internal/sessions/AbstractSession;)V"),
                new InterceptionMethod(MANY_TO_MANY_MAPPING, "insertIntoRelationTable",
                        "(Lorg/eclipse/persistence/queries/WriteObjectQuery;)V"),
                new InterceptionMethod(MANY_TO_MANY_MAPPING, "insertAddedObjectEntry",
                        "(Lorg/eclipse/persistence/queries/ObjectLevelModifyQuery;Ljava/lang/Object;Ljava/util/Map;)V"),
                new InterceptionMethod(MANY_TO_MANY_MAPPING, EARLY_PRE_DELETE,
                        "(Lorg/eclipse/persistence/queries/DeleteObjectQuery;Ljava/lang/Object;)V"),
                new InterceptionMethod(MANY_TO_MANY_MAPPING, "objectOrderChangedDuringUpdate",
                        "(Lorg/eclipse/persistence/queries/WriteObjectQuery;Ljava/lang/Object;I)V"),
                new InterceptionMethod(MANY_TO_MANY_MAPPING, OBJECT_REMOVED_DURING_UPDATE,
                        "(Lorg/eclipse/persistence/queries/ObjectLevelModifyQuery;Ljava/lang/Object;Ljava/util/Map;)V"),
                new InterceptionMethod(MANY_TO_MANY_MAPPING, PERFORM_DATA_MODIFICATION_EVENT,
                        "([Ljava/lang/Object;Lorg/eclipse/persistence/internal/sessions/AbstractSession;)V"),
                new InterceptionMethod("org/eclipse/persistence/internal/sessions/CommitManager",
                        ADD_DATA_MODIFICATION_EVENT,
                        "(Lorg/eclipse/persistence/mappings/DatabaseMapping;[Ljava/lang/Object;)V"),
                new InterceptionMethod("org/eclipse/persistence/internal/indirection/UnitOfWorkQueryValueHolder",
                        UPDATE_FOREIGN_REFERENCE_SET, "(Ljava/lang/Object;Ljava/lang/Object;)V"),
                new InterceptionMethod("org/eclipse/persistence/indirection/IndirectMap", PUT,
                        "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;")
        };
    }

    /**
     * Origin and operation type for writes issued while a ManyToManyMapping or removal event runs;
     * basicExecuteCall reads both, and init replaces them together.
     */
    private static class MappingState {
        PersistenceProbe.OriginWithName origin;
        int type;

        public void init(PersistenceProbe.OriginWithName origin, int type) {
            this.origin = origin;
            this.type = type;
        }
    }

    /**
     * The DatabaseCall is held weakly so a pending state does not keep it reachable;
     * getDataBaseCall may then return null.
     */
    private static class AppendCallState {
        private WeakReference dataBaseCall;
        /**
         * Batch list size saved when appendCall began, or updated after an
         * executeBatchedStatements that ran inside it.
         */
        int addedCallCount;

        private AppendCallState(Object databaseCall, int callCount) {
            dataBaseCall = new WeakReference(databaseCall);
            addedCallCount = callCount;
        }

        public Object getDataBaseCall() {
            return dataBaseCall.get();
        }
    }
}
