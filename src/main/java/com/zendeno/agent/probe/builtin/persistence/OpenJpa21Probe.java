/*
 * Reports OpenJPA persistence activity to the shared PersistenceProbe by intercepting runtime
 * methods for queries, finds, flushes, row writes, batches, association field mappings and proxy
 * collections and maps. interceptionEnter dispatches on the method name, or the owner for
 * FieldMapping, and opens a probe scope; interceptionExit and interceptionExceptionExit close the
 * matching scope, so enter and exit must pair on each thread. Entities are mapped to an Origin in
 * objectToOrigin as they are added, initialized or cloned, so later row writes can be attributed
 * to where the object came from. OpenJPA methods are called reflectively through lazily cached
 * Method fields, resolved in the intercepted object's class loader.
 */
package com.zendeno.agent.probe.builtin.persistence;

import com.zendeno.agent.probe.AbstractInterceptorProbe;
import com.zendeno.agent.probe.AnnotationHandler;
import com.zendeno.agent.probe.structures.Origin;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayDeque;

public class OpenJpa21Probe extends AbstractInterceptorProbe {

	private static final String EXECUTE                              = "execute";
	private static final String FLUSH                                = "flush";
	private static final String INITIALIZE                           = "initialize";
	private static final String EXECUTE_UPDATE                       = "executeUpdate";
	private static final String CLONE                                = "clone";
	private static final String GET_ALL_ROWS                         = "getAllRows";
	private static final String AFTER_ADD                            = "afterAdd";
	private static final String PRE_FLUSH_PC                         = "preFlushPC";
	/**
	 * Matched against the owner's internal class name rather than the method name, so the insert,
	 * update and delete methods of this class all take the same branch.
	 */
	private static final String FIELD_MAPPING                        = "org/apache/openjpa/jdbc/meta/FieldMapping";
	private static final String ADD_BATCH                            = "addBatch";
	private static final String EXECUTE_BATCH                        = "executeBatch";
	/**
	 * Compared with startsWith rather than equals, so the findAll overloads are treated as queries
	 * too.
	 */
	private static final String FIND                                 = "find";
	private static final String AFTER_PUT                            = "afterPut";

	/**
	 * Each cached Method stays null until its lookup succeeds, and a failed lookup is retried on
	 * the next call. The fields are volatile so that a Method assigned inside a privileged block
	 * on one thread is visible to the others.
	 */
	private volatile Method getLanguageMethod;
	private volatile Method getManagedInstance;
	private volatile Method getActionMethod;
	private volatile Method getPrimaryKeyMethod;
	private volatile Method getAssociationTypeMethod;

	/**
	 * Compared with the int returned by the row's getAction; an unknown value or a failed read
	 * falls back to ACTION_UPDATE in getOperationType.
	 */
	private static final int ACTION_UPDATE = 0;
	private static final int ACTION_INSERT = 1;
	private static final int ACTION_DELETE = 2;

	private static PersistenceProbe persistenceProbe = PersistenceProbe.getInstance();

	// Per-thread record of whether each FieldMapping enter opened a persist-new scope.
	private static final ThreadLocal<ArrayDeque<Boolean>> fieldMappingScopes = new ThreadLocal<ArrayDeque<Boolean>>() {
		// Each thread starts with its own empty deque, so FieldMapping scopes on different threads
		// never mix.
		protected ArrayDeque<Boolean> initialValue() {
			return new ArrayDeque<Boolean>();
		}
	};
	
	/**
	 * Does nothing unless the context is recording. Otherwise it picks one branch by method name,
	 * so the order of the checks matters: every name test comes before the FieldMapping owner
	 * test.
	 */
	public void interceptionEnter(InterceptorContext context, Object target, @SuppressWarnings("rawtypes") Class targetClass, String owner, String methodName, String desc, Object[] parameters) throws Throwable {

		if (!context.isRecording()) {
			return;
		}
		/* queries */
		if (EXECUTE.equals(methodName)) {
			PersistenceProbe.QueryState qs = persistenceProbe.enterQuery();
			// Only the outermost query records a payload; nested execute or find calls on the same
			// thread reuse the existing one, and only the outermost exit reports it.
			if (qs.payloadInfo == null) {
				qs.updateDescription = false;
				// The description is the query object's toString, and the type comes from its
				// language (see getQueryType).
				qs.payloadInfo = new PersistenceProbe.PersistencePayloadInfo(target.toString(), getQueryType(target), null);
			}
		}
		else if (methodName.startsWith(FIND)) {
			PersistenceProbe.QueryState qs = persistenceProbe.enterQuery();
			if (qs.payloadInfo == null) {
				qs.updateDescription = false;
				// In every intercepted find or findAll signature, parameters[0] is the entity
				// Class, so its name describes the lookup and the fixed type code is 4.
				qs.payloadInfo = new PersistenceProbe.PersistencePayloadInfo(((Class<?>) parameters[0]).getName(), 4, null);
			}
		}
		/* persists */
		else if (FLUSH.equals(methodName)) {
			persistenceProbe.enterFlush();
		}
		else if (AFTER_ADD.equals(methodName)) {
			// afterAdd(ProxyCollection, Object, boolean): parameters[1] is the added element,
			// which inherits the origin that is current at the time of the add.
			persistenceProbe.objectToOrigin.put(parameters[1], persistenceProbe.getCurrentOrigin());
		}
		else if (AFTER_PUT.equals(methodName)) {
			Origin currentOrigin = persistenceProbe.getCurrentOrigin();
			// afterPut(ProxyMap, key, value, ...): the value at parameters[2] is always mapped,
			// and the key at parameters[1] only when it is an entity-like object.
			persistenceProbe.objectToOrigin.put(parameters[2], currentOrigin);
			/* keys that are Strings or Numbers are not mapped */
			if (!(parameters[1] instanceof String) && !(parameters[1] instanceof Number)) {
				persistenceProbe.objectToOrigin.put(parameters[1], currentOrigin);
			}
		}
		else if (INITIALIZE.equals(methodName)) {
			// Maps the initialized instance only if no origin is recorded yet, so an origin set
			// earlier by a collection or map add is not overwritten.
			if (persistenceProbe.objectToOrigin.get(parameters[0])==null) {
				persistenceProbe.objectToOrigin.put(parameters[0], persistenceProbe.getCurrentOrigin());
			}
		}
		else if (PRE_FLUSH_PC.equals(methodName)) {
			// parameters[1] is the value being flushed; the scope opened here is closed by the
			// PRE_FLUSH_PC branch on either exit path.
			persistenceProbe.enterPersistNew(parameters[1]);
		}
		/* updates */
		else if (ADD_BATCH.equals(methodName)) {
			// handleRow must run before addToBatch; the row is the batch key here, and
			// parameters[0] is the PreparedStatement it joins.
			handleRow(parameters[1], true);
			persistenceProbe.addToBatch(parameters[0], parameters[1]);
		}
		else if (EXECUTE_BATCH.equals(methodName)) {
			persistenceProbe.enterExecuteBatch(persistenceProbe.getBatchPayload(), parameters[0], false);
		}
		else if (FIELD_MAPPING.equals(owner)) {
			// Ensures getAssociationType has been resolved before it is invoked below.
			getFieldMappingMethods(target);
			boolean pushed = false;
			try {
				int associationType = (Integer) getAssociationTypeMethod.invoke(target, OBJECTS_NO_PARAMETERS);
				// A type of 0 is skipped. Otherwise parameters[0] is the OpenJPAStateManager, and
				// a scope named after this mapping opens only when its managed entity has a
				// recorded origin.
				if (associationType != 0) {
					Object object = getObjectFromStateManager(parameters[0]);
					if (object != null) {
						Origin origin = (Origin) persistenceProbe.objectToOrigin.get(object);
						if (origin != null) {
							persistenceProbe.enterPersistNew(new PersistenceProbe.OriginWithName(origin, target.toString()));
							pushed = true;
						}
					}
				}
			}
			catch (Throwable e) {
				AnnotationHandler.handleThrowable(e);
			}
			// Pushed even when the reflective work failed, so each exit's poll consumes exactly
			// this enter's entry; true means exit must call exitPersistNew.
			fieldMappingScopes.get().push(pushed);
		}
		else if (EXECUTE_UPDATE.equals(methodName)) {
			// executeUpdate(PreparedStatement, String, RowImpl): the row is parameters[2], written
			// immediately rather than batched.
			handleRow(parameters[2], false);
		}
	}

	/**
	 * The row's primary key is passed on as a state manager, and the entity it manages is
	 * reported. With no primary key, the row itself is reported and classified with isInsert true.
	 * Example: a non-batched update row with a key calls enterExecuteAction(null, entity, 7,
	 * true). Exceptions from the getPrimaryKey invocation propagate to interceptionEnter's caller.
	 */
	private void handleRow(Object row, boolean batched) throws InvocationTargetException, IllegalAccessException {
		getRowMethods(row);
		Object primaryKey = getPrimaryKeyMethod.invoke(row, OBJECTS_NO_PARAMETERS);
		if (primaryKey != null) {
			Object object = getObjectFromStateManager(primaryKey);
			if (object != null) {
				persistenceProbe.enterExecuteAction(batched ? row : null, object, getOperationType(row, false), !batched);
			}
		}
		else {
			persistenceProbe.enterExecuteAction(batched ? row : null, row, getOperationType(row, true), !batched);
		}
	}

	/**
	 * Returns null if the lookup or invocation fails; callers skip reporting on null.
	 */
	private Object getObjectFromStateManager(Object stateManager) {
		getOpenJPAStateManagerMethods(stateManager);
		try {
			return getManagedInstance.invoke(stateManager, OBJECTS_NO_PARAMETERS);
		}
		catch (Throwable e) {
			AnnotationHandler.handleThrowable(e);
			return null;
		}
	}

	/**
	 * Mirrors interceptionEnter's branches to close the scopes it opened; it has no recording
	 * check of its own.
	 */
	public void interceptionExit(InterceptorContext context, Object target, @SuppressWarnings("rawtypes") Class targetClass, String owner, String methodName, String desc, Object result) {

		if (EXECUTE.equals(methodName) || methodName.startsWith(FIND)) {
			persistenceProbe.exitQuery();
		}
		else if (FLUSH.equals(methodName)) {
			persistenceProbe.exitFlush();
		}
		else if (EXECUTE_UPDATE.equals(methodName)) {
			persistenceProbe.exitExecuteAction();
		}
		else if (PRE_FLUSH_PC.equals(methodName)) {
			persistenceProbe.exitPersistNew();
		}
		else if (FIELD_MAPPING.equals(owner)) {
			// poll returns null on an empty deque, and Boolean.TRUE.equals(null) is false, so an
			// exit without a matching enter closes nothing.
			if (Boolean.TRUE.equals(fieldMappingScopes.get().poll())) {
				persistenceProbe.exitPersistNew();
			}
		}
		/* track origin of new objects */
		else if (CLONE.equals(methodName) || GET_ALL_ROWS.equals(methodName)) {
			// Copies of rows (clone) and the rows from getAllRows take the origin of the persist
			// scope currently open, so writes of the copies are attributed like the originals.
			Origin origin = persistenceProbe.getPersistOrigin();
			if (origin != null) {
				persistenceProbe.objectToOrigin.put(result, origin);
			}
		}
		/* batches */
		else if (methodName.equals(EXECUTE_BATCH)) {
			PersistenceProbe.BatchPayloadInfo payloadInfo = persistenceProbe.getBatchPayload();
			persistenceProbe.exitExecuteBatch(payloadInfo, context);
			// Deactivated only after exitExecuteBatch has read the payload.
			payloadInfo.setActive(false, false);
		}
	}

	/**
	 * Closes scopes on a thrown exception. Flush and the persist-new scopes close the same way as
	 * on a normal exit, while queries, updates and batches use their exception variants.
	 */
	public void interceptionExceptionExit(InterceptorContext context, Object target, Class targetClass, String owner, String methodName, String desc, Throwable exception) {

		if (EXECUTE.equals(methodName) || methodName.startsWith(FIND)) {
			persistenceProbe.exceptionExitQuery();
		}
		else if (FLUSH.equals(methodName)) {
			persistenceProbe.exitFlush();
		}
		else if (PRE_FLUSH_PC.equals(methodName)) {
			persistenceProbe.exitPersistNew();
		}
		else if (FIELD_MAPPING.equals(owner)) {
			if (Boolean.TRUE.equals(fieldMappingScopes.get().poll())) {
				persistenceProbe.exitPersistNew();
			}
		}
		else if (EXECUTE_UPDATE.equals(methodName)) {
			persistenceProbe.exceptionExitExecuteAction();
		}
		else if (methodName.equals(EXECUTE_BATCH)) {
			PersistenceProbe.BatchPayloadInfo payloadInfo = persistenceProbe.getBatchPayload();
			persistenceProbe.exceptionExitExecuteBatch(payloadInfo);
			payloadInfo.setActive(false, false);
		}
	}

	/**
	 * Maps the row action and the isInsert flag to an operation code. Example: ACTION_DELETE with
	 * isInsert false gives 5, and with true gives 8. Insert and update both give 9 when isInsert
	 * is true, and update gives 7 otherwise.
	 */
	private int getOperationType(Object row, boolean isInsert) {
		int action = ACTION_UPDATE;
		int operationType;

		try {
			action = (Integer) getActionMethod.invoke(row, OBJECTS_NO_PARAMETERS);
		}
		catch (Throwable e) {
			AnnotationHandler.handleThrowable(e);
		}
		// A failed getAction call leaves action at ACTION_UPDATE, so such rows are classified as
		// updates.
		switch (action) {
			case ACTION_INSERT:  operationType = isInsert ? 9 : 6; break;
			case ACTION_DELETE:  operationType = isInsert ? 8 : 5; break;
			case ACTION_UPDATE:
			default:             operationType = isInsert ? 9 : 7; break;
		}
		return operationType;
	}

	/**
	 * Returns 1 for the language "openjpa.SQL", 2 for any language containing "criteria", and 0
	 * otherwise, including a non-String language or any failure.
	 */
	private int getQueryType(Object queryImpl) {
		String language = null;
		int queryType = 0;

		try {
			getPersistenceQueryImplMethods(queryImpl);
			Object lang = getLanguageMethod.invoke(queryImpl, OBJECTS_NO_PARAMETERS);
			if (lang instanceof String) {
				language = (String) lang;
				if (language.equals("openjpa.SQL")) {
					queryType = 1;
				}
				else if (language.contains("criteria")) {
					queryType = 2;
				}
			}
		}
		catch (Throwable e) {
			AnnotationHandler.handleThrowable(e);
		}
		return queryType;
	}

	/**
	 * Resolves QueryImpl through the class loader of the query object itself, inside a privileged
	 * block. Errors are passed to handleThrowable rather than thrown, and leave the field null.
	 */
	private void getPersistenceQueryImplMethods(final Object queryImpl) {
		if (getLanguageMethod == null) {
			try {
				AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
					public Object run() throws Exception {
						try {
							@SuppressWarnings("unchecked")
							Class<Object> clazz = (Class<Object>) Class.forName("org.apache.openjpa.persistence.QueryImpl", true, queryImpl.getClass().getClassLoader());
							getLanguageMethod = clazz.getMethod("getLanguage", CLASSES_NO_PARAMETERS);
						}
						catch (Throwable e) {
							AnnotationHandler.handleThrowable(e);
						}
						return null;
					}
				});
			}
			catch (PrivilegedActionException e) {
				AnnotationHandler.handleThrowable(e);
			}
		}
	}

	/**
	 * Same lazy lookup for OpenJPAStateManager.getManagedInstance, using the state manager's own
	 * class loader.
	 */
	private void getOpenJPAStateManagerMethods(final Object stateManager) {
		if (getManagedInstance == null) {
			try {
				AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
					public Object run() throws Exception {
						try {
							@SuppressWarnings("unchecked")
							Class<Object> clazz = (Class<Object>) Class.forName("org.apache.openjpa.kernel.OpenJPAStateManager", true, stateManager.getClass().getClassLoader());
							getManagedInstance = clazz.getMethod("getManagedInstance", CLASSES_NO_PARAMETERS);
						}
						catch (Throwable e) {
							AnnotationHandler.handleThrowable(e);
						}
						return null;
					}
				});
			}
			catch (PrivilegedActionException e) {
				AnnotationHandler.handleThrowable(e);
			}
		}
	}

	/**
	 * Looks the method up on FieldMetaData and invokes it on the FieldMapping target, so this
	 * relies on the target being an instance of FieldMetaData.
	 */
	public void getFieldMappingMethods(final Object fieldMapping) {
		if (getAssociationTypeMethod == null) {
			try {
				AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
					public Object run() throws Exception {
						try {
							@SuppressWarnings("unchecked")
							Class<Object> clazz = (Class<Object>) Class.forName("org.apache.openjpa.meta.FieldMetaData", true, fieldMapping.getClass().getClassLoader());
							getAssociationTypeMethod = clazz.getMethod("getAssociationType", CLASSES_NO_PARAMETERS);
						}
						catch (Throwable e) {
							AnnotationHandler.handleThrowable(e);
						}
						return null;
					}
				});
			}
			catch (PrivilegedActionException e) {
				AnnotationHandler.handleThrowable(e);
			}
		}
	}

	/**
	 * Guarded by getActionMethod, which is assigned last; if only getAction fails to resolve, both
	 * lookups run again on the next row.
	 */
	private void getRowMethods(final Object row) {
		if (getActionMethod == null) {
			try {
				AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
					public Object run() throws Exception {
						try {
							@SuppressWarnings("unchecked")
							Class<Object> clazz = (Class<Object>) Class.forName("org.apache.openjpa.jdbc.sql.Row", true, row.getClass().getClassLoader());
							getPrimaryKeyMethod = clazz.getMethod("getPrimaryKey", CLASSES_NO_PARAMETERS);
							getActionMethod = clazz.getMethod("getAction", CLASSES_NO_PARAMETERS);
						}
						catch (Throwable e) {
							AnnotationHandler.handleThrowable(e);
						}
						return null;
					}
				});
			}
			catch (PrivilegedActionException e) {
				AnnotationHandler.handleThrowable(e);
			}
		}
	}

	/**
	 * Each entry gives the owner's internal name, the method name and the JVM descriptor. The
	 * descriptors fix the parameter positions that interceptionEnter indexes, such as the row at
	 * index 2 for executeUpdate and at index 1 for addBatch.
	 */
	public InterceptionMethod[] getInterceptionMethods() {
		return new InterceptionMethod[] {
			new InterceptionMethod("org/apache/openjpa/persistence/QueryImpl", EXECUTE, "()Ljava/lang/Object;"),
			new InterceptionMethod("org/apache/openjpa/kernel/BrokerImpl", FLUSH, "(I)V"),
			new InterceptionMethod("org/apache/openjpa/kernel/StateManagerImpl", INITIALIZE, "(Lorg/apache/openjpa/enhance/PersistenceCapable;Lorg/apache/openjpa/kernel/PCState;)V"),
			new InterceptionMethod("org/apache/openjpa/jdbc/kernel/PreparedStatementManagerImpl", EXECUTE_UPDATE, "(Ljava/sql/PreparedStatement;Ljava/lang/String;Lorg/apache/openjpa/jdbc/sql/RowImpl;)I"),
			new InterceptionMethod("org/apache/openjpa/jdbc/kernel/BatchingPreparedStatementManagerImpl", ADD_BATCH, "(Ljava/sql/PreparedStatement;Lorg/apache/openjpa/jdbc/sql/RowImpl;I)V"),
			new InterceptionMethod("org/apache/openjpa/jdbc/kernel/BatchingPreparedStatementManagerImpl", EXECUTE_BATCH, "(Ljava/sql/PreparedStatement;)[I"),
			// insert/update/delete of associated objects
			new InterceptionMethod(FIELD_MAPPING, "insert", "(Lorg/apache/openjpa/kernel/OpenJPAStateManager;Lorg/apache/openjpa/jdbc/kernel/JDBCStore;Lorg/apache/openjpa/jdbc/sql/RowManager;)V"),
			new InterceptionMethod(FIELD_MAPPING, "update", "(Lorg/apache/openjpa/kernel/OpenJPAStateManager;Lorg/apache/openjpa/jdbc/kernel/JDBCStore;Lorg/apache/openjpa/jdbc/sql/RowManager;)V"),
			new InterceptionMethod(FIELD_MAPPING, "delete", "(Lorg/apache/openjpa/kernel/OpenJPAStateManager;Lorg/apache/openjpa/jdbc/kernel/JDBCStore;Lorg/apache/openjpa/jdbc/sql/RowManager;)V"),
			// object duplication
			new InterceptionMethod("org/apache/openjpa/jdbc/sql/RowImpl", CLONE, "()Ljava/lang/Object;"),
			new InterceptionMethod("org/apache/openjpa/jdbc/sql/RowManagerImpl", GET_ALL_ROWS, "(Lorg/apache/openjpa/jdbc/schema/Table;I)Lorg/apache/openjpa/jdbc/sql/Row;"),
			// collections of associated objects
			new InterceptionMethod("org/apache/openjpa/util/ProxyCollections", AFTER_ADD, "(Lorg/apache/openjpa/util/ProxyCollection;Ljava/lang/Object;Z)Z"),
			// maps of associated objects
			new InterceptionMethod("org/apache/openjpa/util/ProxyMaps", AFTER_PUT, "(Lorg/apache/openjpa/util/ProxyMap;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Z)Ljava/lang/Object;"),
			// new associated objects
			new InterceptionMethod("org/apache/openjpa/kernel/SingleFieldManager", PRE_FLUSH_PC, "(Lorg/apache/openjpa/meta/ValueMetaData;Ljava/lang/Object;ZLorg/apache/openjpa/kernel/OpCallbacks;)V"),
			/* find methods */
			new InterceptionMethod("org/apache/openjpa/persistence/EntityManagerImpl", FIND, "(Ljava/lang/Class;Ljava/lang/Object;)Ljava/lang/Object;"),
			new InterceptionMethod("org/apache/openjpa/persistence/EntityManagerImpl", FIND, "(Ljava/lang/Class;Ljava/lang/Object;Ljavax/persistence/LockModeType;Ljava/util/Map;)Ljava/lang/Object;"),
			new InterceptionMethod("org/apache/openjpa/persistence/EntityManagerImpl", "findAll", "(Ljava/lang/Class;[Ljava/lang/Object;)[Ljava/lang/Object;"),
			new InterceptionMethod("org/apache/openjpa/persistence/EntityManagerImpl", "findAll", "(Ljava/lang/Class;Ljava/util/Collection;)Ljava/util/Collection;"), };
	}
}
