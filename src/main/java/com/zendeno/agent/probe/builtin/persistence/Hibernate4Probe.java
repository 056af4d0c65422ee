/*
 * Adapts Hibernate 3 persistence probing to Hibernate 4 classes, which live in different packages.
 * Batching calls on BatchingBatch and executeBatch are handled here through the shared
 * PersistenceProbe singleton. A flag set on entry to performExecution and cleared on its exit
 * decides whether an executeBatch call is reported. Every other intercepted call goes to the
 * Hibernate3Probe logic, with its class name first rewritten to the Hibernate 3 equivalent.
 */
package com.zendeno.agent.probe.builtin.persistence;

import com.zendeno.agent.probe.AnnotationHandler;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;

import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * Subclassing reuses the parent's handling for most intercepted methods, so only the batching path
 * and the package differences are written here.
 */
public class Hibernate4Probe extends Hibernate3Probe {

	/**
	 * The same instance the parent class and other probes get from getInstance, so batch state
	 * recorded here is seen by the shared persistence code.
	 */
	private static PersistenceProbe persistenceProbe = PersistenceProbe.getInstance();
	/**
	 * Class names use the JVM internal form with slashes, matching the strings compared in
	 * getHibernate3Name and passed to InterceptionMethod.
	 */
	static final String BATCHING_BATCH_CLASS = "org/hibernate/engine/jdbc/batch/internal/BatchingBatch";
	static final String PERFORM_EXECUTION = "performExecution";
	/**
	 * Ends with a slash, so the prefix test matches only classes inside this package, including
	 * nested classes whose names contain '$'.
	 */
	static final String HIBERNATE_COLLECTION_PACKAGE = "org/hibernate/collection/internal/";
	static final String ACTION_QUEUE_CLASS = "org/hibernate/engine/spi/ActionQueue";
	static final String STATEFUL_PERSISTENCE_CONTEXT_CLASS = "org/hibernate/engine/internal/StatefulPersistenceContext";
	static final String QUERY_IMPL_CLASS = "org/hibernate/internal/QueryImpl";
	static final String CRITERIA_IMPL_CLASS = "org/hibernate/internal/CriteriaImpl";
	static final String SQL_QUERY_IMPL_CLASS = "org/hibernate/internal/SQLQueryImpl";
	static final String COLLECTION_FILTER_IMPL_CLASS = "org/hibernate/internal/CollectionFilterImpl";
	static final String SESSION_IMPL_CLASS = "org/hibernate/internal/SessionImpl";
	/**
	 * Cached reflective handle for BatchingBatch.currentStatement, filled on the first addToBatch.
	 * It is volatile so a handle stored by one thread is visible to others; two threads racing on
	 * the first call may each look it up, and each stores an equivalent Field.
	 */
	private volatile Field currentStatementField;

    // Maps Hibernate 4 class names to the names the Hibernate 3 probe expects
    private static String getHibernate3Name(String className) {
        // Collection classes are mapped by prefix, so for example
        // org/hibernate/collection/internal/PersistentSet becomes
        // org/hibernate/collection/PersistentSet, and nested classes keep their suffix.
        if (className.startsWith(HIBERNATE_COLLECTION_PACKAGE))
            return "org/hibernate/collection/" + className.substring(HIBERNATE_COLLECTION_PACKAGE.length());
        // The remaining cases use exact equality, so a nested class such as ActionQueue$Something
        // is not renamed and falls through unchanged.
        if (className.equals(ACTION_QUEUE_CLASS))
            return "org/hibernate/engine/ActionQueue";
        if (className.equals(STATEFUL_PERSISTENCE_CONTEXT_CLASS))
            return "org/hibernate/engine/StatefulPersistenceContext";
        if (className.equals(QUERY_IMPL_CLASS))
        	return "org/hibernate/impl/QueryImpl";
        if (className.equals(CRITERIA_IMPL_CLASS))
        	return "org/hibernate/impl/CriteriaImpl";
        if (className.equals(SQL_QUERY_IMPL_CLASS))
        	return "org/hibernate/impl/SQLQueryImpl";
        if (className.equals(COLLECTION_FILTER_IMPL_CLASS))
        	return "org/hibernate/impl/CollectionFilterImpl";
        if (className.equals(SESSION_IMPL_CLASS))
        	return "org/hibernate/impl/SessionImpl";
        // Names with no mapping, such as the Cascade, TwoPhaseLoad and event listener classes, are
        // passed to the parent under their Hibernate 4 names.
        return className;
    }

	/**
	 * Looks up the field only while the cache is empty, on the class of the object passed in.
	 * Later calls return at once without touching reflection.
	 */
	void getCurrentStatementField(final Object batchingBatch) throws PrivilegedActionException {
		if (currentStatementField == null)
			AccessController.doPrivileged(new PrivilegedExceptionAction() {
				public Object run() throws Exception {
					try {
						Field f = batchingBatch.getClass().getDeclaredField("currentStatement");
						f.setAccessible(true);
						currentStatementField = f;
					} catch (Throwable t) {
						AnnotationHandler.handleThrowable(t);
					}
					return null;
				}
			});
	}

	@Override
	public void interceptionEnter(InterceptorContext interceptorContext, Object thisObject, Class clazz,
			String calleeClassName, String methodName, String methodSignature, Object[] parameterValues)
			throws Throwable {
		// Entry work is skipped when the context is not recording, but the exit methods below
		// clear the batch flag without this check.
		if (!interceptorContext.isRecording())
			return;
		// On addToBatch the statement that BatchingBatch currently holds is read through the
		// cached field and recorded as a batch entry, with null as the second argument.
		if (methodName.equals("addToBatch")) {
			getCurrentStatementField(thisObject);
			persistenceProbe.addToBatch(currentStatementField.get(thisObject), null);
		} else if (methodName.equals(PERFORM_EXECUTION)) {
			// Marks the batch payload active with the statement flag set. The flag stays set until
			// performExecution exits normally or with an exception.
			persistenceProbe.getBatchPayload().setActive(true, true);
		} else if (methodName.equals("executeBatch")) {
			PersistenceProbe.BatchPayloadInfo bpi = persistenceProbe.getBatchPayload();
			// Both flags must be set, so only executeBatch calls made while a performExecution is
			// in progress are reported, and they are tied to this batch payload.
			if (bpi.active && bpi.statement)
				persistenceProbe.enterExecuteBatch(bpi, thisObject, true);
		} else
			super.interceptionEnter(interceptorContext, thisObject, clazz, getHibernate3Name(calleeClassName),
					methodName, methodSignature, parameterValues);
	}

	/**
	 * Mirrors interceptionEnter. performExecution clears both flags, executeBatch completes the
	 * batch record started on entry when the flags are still set, and every other method goes to
	 * the parent under its translated name.
	 */
	@Override
	public void interceptionExit(InterceptorContext interceptorContext, Object thisObject, Class clazz,
			String calleeClassName, String methodName, String methodSignature, Object returnValue) {
		if (methodName.equals(PERFORM_EXECUTION))
			persistenceProbe.getBatchPayload().setActive(false, false);
		else if (methodName.equals("executeBatch")) {
			PersistenceProbe.BatchPayloadInfo bpi = persistenceProbe.getBatchPayload();
			// The flags are checked again because the enter-side report happened only if they were
			// set, and the exit report must pair with it.
			if (bpi.active && bpi.statement)
				persistenceProbe.exitExecuteBatch(bpi, interceptorContext);
		} else
			super.interceptionExit(interceptorContext, thisObject, clazz, getHibernate3Name(calleeClassName),
					methodName, methodSignature, returnValue);
	}

	/**
	 * Same dispatch as interceptionExit for a call that ended by throwing. Clearing the flags here
	 * keeps a failed performExecution from leaving later executeBatch calls marked as batched.
	 */
	@Override
	public void interceptionExceptionExit(InterceptorContext interceptorContext, Object thisObject, Class clazz,
			String calleeClassName, String methodName, String methodSignature, Throwable t) {
		if (methodName.equals(PERFORM_EXECUTION))
			persistenceProbe.getBatchPayload().setActive(false, false);
		else if (methodName.equals("executeBatch")) {
			PersistenceProbe.BatchPayloadInfo bpi = persistenceProbe.getBatchPayload();
			// On this path the batch record is closed through exceptionExitExecuteBatch, which
			// gets neither the context nor the thrown Throwable.
			if (bpi.active && bpi.statement)
				persistenceProbe.exceptionExitExecuteBatch(bpi);
		} else
			super.interceptionExceptionExit(interceptorContext, thisObject, clazz, getHibernate3Name(calleeClassName),
					methodName, methodSignature, t);
	}

	/**
	 * Each entry names a class, a method and its JVM descriptor. The three BatchingBatch and
	 * executeBatch entries are dispatched in this class, and the rest are forwarded to the parent
	 * by method name with the class name translated.
	 */
	@Override
    public InterceptionMethod[] getInterceptionMethods() {
        // A new array is built on every call.
        return new InterceptionMethod[] {
        	new InterceptionMethod(
        			"org/hibernate/engine/internal/Cascade",
        			"cascade",
        			"(Lorg/hibernate/persister/entity/EntityPersister;Ljava/lang/Object;Ljava/lang/Object;)V"),
        	new InterceptionMethod(BATCHING_BATCH_CLASS, "addToBatch", "()V"),
        	new InterceptionMethod(BATCHING_BATCH_CLASS, PERFORM_EXECUTION, "()V"),
        	new InterceptionMethod("executeBatch", "()[I"),
        	new InterceptionMethod(
        			ACTION_QUEUE_CLASS,
        			"execute",
        			"(Lorg/hibernate/action/spi/Executable;)V"),
        	new InterceptionMethod(
                    ACTION_QUEUE_CLASS,
                	"addAction",
                	"(Lorg/hibernate/action/internal/CollectionRecreateAction;)V"),
        	new InterceptionMethod(
                    ACTION_QUEUE_CLASS,
                	"addAction",
                	"(Lorg/hibernate/action/internal/CollectionRemoveAction;)V"),
        	new InterceptionMethod(
                    ACTION_QUEUE_CLASS,
                	"addAction",
                	"(Lorg/hibernate/action/internal/CollectionUpdateAction;)V"),
        	new InterceptionMethod(
                    ACTION_QUEUE_CLASS,
                	"addAction",
                	"(Lorg/hibernate/action/internal/EntityDeleteAction;)V"),
        	new InterceptionMethod(
                    ACTION_QUEUE_CLASS,
                	"addAction",
                	"(Lorg/hibernate/action/internal/EntityIdentityInsertAction;)V"),
        	new InterceptionMethod(
                    ACTION_QUEUE_CLASS,
                	"addAction",
                	"(Lorg/hibernate/action/internal/EntityInsertAction;)V"),
        	new InterceptionMethod(
                    ACTION_QUEUE_CLASS,
                	"addAction",
                	"(Lorg/hibernate/action/internal/EntityUpdateAction;)V"),
        	new InterceptionMethod(
        			"org/hibernate/event/internal/DefaultFlushEntityEventListener",
        			"onFlushEntity",
        			"(Lorg/hibernate/event/spi/FlushEntityEvent;)V"),
        	new InterceptionMethod(
        			"org/hibernate/event/internal/AbstractFlushingEventListener",
        			"flushEverythingToExecutions",
        			"(Lorg/hibernate/event/spi/FlushEvent;)V"),
        	new InterceptionMethod(
        			"org/hibernate/event/internal/DefaultSaveOrUpdateEventListener",
        			"entityIsPersistent",
        			"(Lorg/hibernate/event/spi/SaveOrUpdateEvent;)Ljava/io/Serializable;"),
        	new InterceptionMethod(
        			"org/hibernate/event/internal/DefaultSaveOrUpdateEventListener",
        			"entityIsDetached",
        			"(Lorg/hibernate/event/spi/SaveOrUpdateEvent;)V"),
        	new InterceptionMethod(
        			STATEFUL_PERSISTENCE_CONTEXT_CLASS,
        			"addCollection",
        			"(Lorg/hibernate/collection/spi/PersistentCollection;Lorg/hibernate/engine/spi/CollectionEntry;Ljava/io/Serializable;)V"),
        	new InterceptionMethod(
        			STATEFUL_PERSISTENCE_CONTEXT_CLASS,
        			"addCollection",
        			"(Lorg/hibernate/collection/spi/PersistentCollection;Lorg/hibernate/persister/collection/CollectionPersister;)V"),
        	new InterceptionMethod(
        			SESSION_IMPL_CLASS,
        			"autoFlushIfRequired",
        			"(Ljava/util/Set;)Z"),
        	new InterceptionMethod(
        			"org/hibernate/engine/internal/TwoPhaseLoad",
        			"initializeEntity",
        			"(Ljava/lang/Object;ZLorg/hibernate/engine/spi/SessionImplementor;Lorg/hibernate/event/spi/PreLoadEvent;Lorg/hibernate/event/spi/PostLoadEvent;)V"),
        	new InterceptionMethod(
        			"org/hibernate/loader/entity/AbstractEntityLoader",
        			"load",
        			"(Lorg/hibernate/engine/spi/SessionImplementor;Ljava/lang/Object;Ljava/lang/Object;Ljava/io/Serializable;Lorg/hibernate/LockOptions;)Ljava/lang/Object;"),
        	new InterceptionMethod(
        			"org/hibernate/collection/internal/PersistentSet",
        			"add",
        			"(Ljava/lang/Object;)Z"),
        	new InterceptionMethod(
        			"org/hibernate/collection/internal/PersistentSet",
        			"addAll",
        			"(Ljava/util/Collection;)Z"),
        	new InterceptionMethod(
        			"org/hibernate/collection/internal/PersistentMap",
        			"put",
        			"(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;"),
        	new InterceptionMethod(
        			"org/hibernate/collection/internal/PersistentMap",
        			"putAll",
        			"(Ljava/util/Map;)V"),
        	new InterceptionMethod(
        			"org/hibernate/collection/internal/PersistentList",
        			"add",
        			"(Ljava/lang/Object;)Z"),
        	new InterceptionMethod(
        			"org/hibernate/collection/internal/PersistentList",
        			"add",
        			"(ILjava/lang/Object;)V"),
        	new InterceptionMethod(
        			"org/hibernate/collection/internal/PersistentList",
        			"addAll",
        			"(Ljava/util/Collection;)Z"),
        	new InterceptionMethod(
        			"org/hibernate/collection/internal/PersistentList",
        			"addAll",
        			"(ILjava/util/Collection;)Z"),
        	new InterceptionMethod(
        			"org/hibernate/collection/internal/PersistentList",
        			"set",
        			"(ILjava/lang/Object;)Ljava/lang/Object;"),
        	new InterceptionMethod(
        			"org/hibernate/collection/internal/PersistentBag",
        			"add",
        			"(Ljava/lang/Object;)Z"),
        	new InterceptionMethod(
        			"org/hibernate/collection/internal/PersistentBag",
        			"add",
        			"(ILjava/lang/Object;)V"),
        	new InterceptionMethod(
        			"org/hibernate/collection/internal/PersistentBag",
        			"addAll",
        			"(Ljava/util/Collection;)Z"),
        	new InterceptionMethod(
        			"org/hibernate/collection/internal/PersistentBag",
        			"addAll",
        			"(ILjava/util/Collection;)Z"),
        	new InterceptionMethod(
        			"org/hibernate/collection/internal/PersistentBag",
        			"set",
        			"(ILjava/lang/Object;)Ljava/lang/Object;"),
        	new InterceptionMethod(
        			"org/hibernate/collection/internal/PersistentIdentifierBag",
        			"add",
        			"(Ljava/lang/Object;)Z"),
        	new InterceptionMethod(
        			"org/hibernate/collection/internal/PersistentIdentifierBag",
        			"add",
        			"(ILjava/lang/Object;)V"),
        	new InterceptionMethod(
        			"org/hibernate/collection/internal/PersistentIdentifierBag",
        			"addAll",
        			"(Ljava/util/Collection;)Z"),
        	new InterceptionMethod(
        			"org/hibernate/collection/internal/PersistentIdentifierBag",
        			"addAll",
        			"(ILjava/util/Collection;)Z"),
        	new InterceptionMethod(
        			"org/hibernate/collection/internal/PersistentIdentifierBag",
        			"set",
        			"(ILjava/lang/Object;)Ljava/lang/Object;"),
        	new InterceptionMethod(
        			QUERY_IMPL_CLASS,
        			"scroll",
        			"(Lorg/hibernate/ScrollMode;)Lorg/hibernate/ScrollableResults;"),
        	new InterceptionMethod(
        			QUERY_IMPL_CLASS,
        			"list",
        			"()Ljava/util/List;"),
        	new InterceptionMethod(
        			QUERY_IMPL_CLASS,
        			"iterate",
        			"()Ljava/util/Iterator;"),
        	new InterceptionMethod(
        			QUERY_IMPL_CLASS,
        			"executeUpdate",
        			"()I"),
        	new InterceptionMethod(
        			CRITERIA_IMPL_CLASS,
        			"scroll",
        			"(Lorg/hibernate/ScrollMode;)Lorg/hibernate/ScrollableResults;"),
        	new InterceptionMethod(
        			CRITERIA_IMPL_CLASS,
        			"list",
        			"()Ljava/util/List;"),
        	new InterceptionMethod(
        			SQL_QUERY_IMPL_CLASS,
        			"scroll",
        			"(Lorg/hibernate/ScrollMode;)Lorg/hibernate/ScrollableResults;"),
        	new InterceptionMethod(
        			SQL_QUERY_IMPL_CLASS,
        			"list",
        			"()Ljava/util/List;"),
        	new InterceptionMethod(
        			SQL_QUERY_IMPL_CLASS,
        			"iterate",
        			"()Ljava/util/Iterator;"),
        	new InterceptionMethod(
        			SQL_QUERY_IMPL_CLASS,
        			"executeUpdate",
        			"()I"),
        	new InterceptionMethod(
        			COLLECTION_FILTER_IMPL_CLASS,
        			"list",
        			"()Ljava/util/List;"),
        	new InterceptionMethod(
        			COLLECTION_FILTER_IMPL_CLASS,
        			"iterate",
        			"()Ljava/util/Iterator;")
        };
    }
	
	/**
	 * Uses dotted binary-name form, not the slash form used elsewhere in this class, because the
	 * parent asks for it separately from the interception names.
	 */
	@Override
	protected String getSaveOrUpdateEventClassName() {
		return "org.hibernate.event.spi.SaveOrUpdateEvent";
	}

	@Override
	protected String getActionPackage() {
		// Includes the trailing dot, so a simple action class name such as EntityInsertAction can
		// be appended to form a full class name.
		return "org.hibernate.action.internal.";
	}
}
