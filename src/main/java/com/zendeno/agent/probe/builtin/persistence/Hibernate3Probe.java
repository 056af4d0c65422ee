/*
 * Instruments Hibernate internals so the persistence probe can tie queries, loads, queued entity
 * and collection actions and JDBC batches to an origin. getInterceptionMethods lists the
 * intercepted class, method and descriptor triples. interceptionEnter sends each call, by class
 * name or method name, into an enter method of PersistenceProbe. interceptionExit and
 * interceptionExceptionExit close the same scopes. Objects given to persistent collections, loaded
 * entities and saved entities are mapped to the current origin in the shared objectToOrigin map,
 * and queued actions get a deferred payload in actionToPayload that the later execute call picks
 * up. Fields and methods of the library's internal classes are found by reflection on first use
 * and cached in volatile fields.
 */
package com.zendeno.agent.probe.builtin.persistence;

import com.zendeno.agent.probe.AbstractInterceptorProbe;
import com.zendeno.agent.probe.AnnotationHandler;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.Origin;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Collection;

/**
 * Per-call state lives in the static persistenceProbe rather than in this instance; the instance
 * itself holds only cached reflection handles and the criteria helper.
 */
public class Hibernate3Probe extends AbstractInterceptorProbe
{
    /**
     * Method names compared with the intercepted methodName; execute and addAction belong to the
     * action queue entries, and addToBatch and doExecuteBatch to the batcher entries in
     * getInterceptionMethods.
     */
    protected static final String EXECUTE_METHOD = "execute";
    protected static final String ADD_TO_BATCH_METHOD = "addToBatch";
    protected static final String DO_EXECUTE_BATCH_METHOD = "doExecuteBatch";
    protected static final String ADD_ACTION_METHOD = "addAction";
    protected static final String ADD_COLLECTION_METHOD = "addCollection";
    /**
     * A prefix rather than a full name: startsWith matches both entityIsPersistent and
     * entityIsDetached.
     */
    protected static final String ENTITY_IS_PREFIX = "entityIs";
	protected static final String FLUSH_EVERYTHING_TO_EXECUTIONS_METHOD = "flushEverythingToExecutions";
	protected static final String AUTO_FLUSH_IF_REQUIRED_METHOD = "autoFlushIfRequired";
    protected static final String INITIALIZE_ENTITY_METHOD = "initializeEntity";
    protected static final String LOAD_METHOD = "load";
    protected static final String FIND_METHOD = "find";
    protected static final String ITERATE_METHOD = "iterate";
    protected static final String FILTER_METHOD = "filter";
	/**
	 * Both cascade and onFlushEntity open a persist-new scope on enter, and both exit handlers
	 * close it.
	 */
	protected static final String CASCADE = "cascade";
	protected static final String ON_FLUSH_ENTITY = "onFlushEntity";
    /**
     * Class names are in internal slash form, as origClassName arrives, not the dotted form that
     * Class.forName uses further down.
     */
    protected static final String BATCHING_BATCHER_CLASS = "org/hibernate/jdbc/BatchingBatcher";
    protected static final String ACTION_QUEUE_CLASS = "org/hibernate/engine/ActionQueue";
    protected static final String STATEFUL_PERSISTENCE_CONTEXT_CLASS = "org/hibernate/engine/StatefulPersistenceContext";
    /**
     * The trailing slash lets startsWith match every class in the collection package, for example
     * org/hibernate/collection/PersistentSet.
     */
    protected static final String HIBERNATE_COLLECTION_PACKAGE = "org/hibernate/collection/";
    protected static final String QUERY_IMPL_CLASS = "org/hibernate/impl/QueryImpl";
    protected static final String CRITERIA_IMPL_CLASS = "org/hibernate/impl/CriteriaImpl";
	protected static final String SQL_QUERY_IMPL_CLASS = "org/hibernate/impl/SQLQueryImpl";
	protected static final String COLLECTION_FILTER_IMPL_CLASS = "org/hibernate/impl/CollectionFilterImpl";
	protected static final String SESSION_IMPL_CLASS = "org/hibernate/impl/SessionImpl";

    /**
     * Reflection handles filled by getActionFields; volatile so that a value written by one thread
     * is visible to others without locking.
     */
    private volatile Class collectionActionClass;
    private volatile Class entityActionClass;
    private volatile Field collectionRoleField;
	/**
	 * Either collectionField is found on the common collection action class, or the two subclass
	 * fields below are filled instead; addAction tries them in that order.
	 */
	private volatile Field collectionField;
	private volatile Field updateCollectionField;
	private volatile Field recreateCollectionField;
    private volatile Field entityNameField;
    private volatile Field instanceField;
	/**
	 * The entity field of the save-or-update event, read by the entityIs branch.
	 */
	private volatile Field entityField;
    /**
     * Taken from the Query interface by getQueryMethods, so one handle serves QueryImpl,
     * SQLQueryImpl and CollectionFilterImpl targets alike.
     */
    private volatile Method getQueryStringMethod;
    /**
     * Filled by getLoadEventMethods from whichever loader class declares entityName.
     */
    private volatile Field loaderEntityNameField;
	/**
	 * Looked up on the runtime class of the first FlushEntityEvent seen and reused for later
	 * events.
	 */
	private volatile Method getEntityMethod;

	/**
	 * Shared by every instance; it holds the origin map, the action payload map and the query,
	 * execute and batch states that the branches below read and update.
	 */
	protected static PersistenceProbe persistenceProbe = PersistenceProbe.getInstance();
    /**
     * Produces the description that replaces the generic CriteriaImpl toString text.
     */
    private HibernateCriteriaHelper hibernateCriteriaHelper = new HibernateCriteriaHelper();

	/**
	 * Sends one intercepted call to a branch, testing in a fixed order because tests overlap:
	 * SessionImpl calls, autoFlushIfRequired among them, go only to enterSessionImpl, and the
	 * collection package test runs before the addCollection, addAction and execute name tests.
	 * Branches that open a query, flush, execute, batch or persist-new scope have a matching
	 * branch in both exit handlers.
	 */
	public void interceptionEnter(InterceptorContext context, Object target,
                                  Class currentClass, String origClassName, String methodName,
								  String desc, Object[] parameters) throws Throwable
	{
        // only intercept while recording
        if (!context.isRecording()) return;

        // Routed by class name before any method-name test, so find, iterate, filter and
        // autoFlushIfRequired on the session are all handled there.
        if (origClassName.equals(SESSION_IMPL_CLASS))
        {
            enterSessionImpl(methodName, parameters);
        }
        else if (methodName.equals(INITIALIZE_ENTITY_METHOD))
        {
			// associate the initialized entity with the current origin
            persistenceProbe.objectToOrigin.put(parameters[0], persistenceProbe.getCurrentOrigin());
        }
        else if (methodName.equals(LOAD_METHOD))
        {
            // enterQuery runs on every load, so the exitQuery in interceptionExit stays paired
            // with it; the payload is filled only when the query state has none, and a payload
            // already present is kept.
            PersistenceProbe.QueryState queryState = persistenceProbe.enterQuery();
            if (queryState.payloadInfo == null)
            {
                // Resolves loaderEntityNameField on the first load; the loader instance supplies
                // only the class loader.
                getLoadEventMethods(target);
                String name = (String)loaderEntityNameField.get(target);
                // A load is recorded under the loader's entity name with operation type 4 and no
                // origin.
                queryState.payloadInfo =
					new PersistenceProbe.PersistencePayloadInfo(name, 4, null);
            }
        }
        else if (origClassName.equals(CRITERIA_IMPL_CLASS))
        {
            // Same pairing as load: the query scope is always entered, and the payload is set only
            // if empty.
            PersistenceProbe.QueryState queryState = persistenceProbe.enterQuery();
            if (queryState.payloadInfo == null)
            {
                // The plain toString is used as is unless it has the CriteriaImpl(...) form; only
                // then is the helper asked for a description.
                String name = target.toString();

                if (name != null &&
                    name.startsWith("CriteriaImpl(") &&
                    name.endsWith(")"))
                {
                    // replace the generic toString() result with the helper's description
                    name = hibernateCriteriaHelper.getDescription(target);

                    // strip the "CriteriaImpl(" prefix and the ")" suffix
                    if (name != null &&
                        name.startsWith("CriteriaImpl(") &&
                        name.endsWith(")"))
                    {
                        // Example: "CriteriaImpl(Order)" is 19 characters and the prefix is 13, so
                        // substring(13, 18) gives "Order". Helper text without this wrapper is
                        // used unchanged, and a null from the helper leaves name null.
                        name = name.substring("CriteriaImpl(".length(), name.length() - 1);
                    }
                }


                // Criteria queries get operation type 2 and no origin.
                queryState.payloadInfo =
					new PersistenceProbe.PersistencePayloadInfo(name, 2, null);
            }
        }
        else if (origClassName.startsWith(HIBERNATE_COLLECTION_PACKAGE))
        {
			// Each argument of an intercepted add, put or set on a persistent collection is mapped
			// to the origin current when the mutation happens.
			Origin origin = persistenceProbe.getCurrentOrigin();
			// skip a leading int index parameter
			int offset = desc.startsWith("(I") ? 1 : 0;
			// For add(int, Object) the descriptor "(ILjava/lang/Object;)V" gives offset 1, so only
			// the element is mapped; put(key, value) has offset 0 and maps both key and value.
			for (int i = offset; i < parameters.length; i++)
			{
				Object parameter = parameters[i];
				// Elements are unpacked only when the descriptor names a java/util type, as
				// addAll(Collection) does. A collection passed to add(Object) is mapped as one
				// object, since that descriptor has no java/util, and a Map passed to putAll is
				// not a Collection, so the map itself is mapped rather than its entries.
				if (desc.contains("java/util") && parameter instanceof Collection)
				{
					Collection c = (Collection)parameter;
					for (Object o : c)
					{
						persistenceProbe.objectToOrigin.put(o, origin);
					}
				}
				else
				{
					persistenceProbe.objectToOrigin.put(parameter, origin);
				}
			}
        }
		else if (methodName.equals(FLUSH_EVERYTHING_TO_EXECUTIONS_METHOD))
		{
			// Marks a flush in progress; while the flag is set, the entityIs branch maps nothing.
			// Both exit handlers clear it.
			persistenceProbe.getExecuteState().flush = true;
		}
		else if (methodName.startsWith(ENTITY_IS_PREFIX))
		{
			// Outside a flush the saved or reattached entity is mapped to the current origin.
			// getActionFields, given the event, resolves entityField on the save-or-update event
			// class through the event's class loader, and the same pass fills the action handles
			// too.
			if (!persistenceProbe.getExecuteState().flush)
			{
				getActionFields(parameters[0]);
				Object entity = entityField.get(parameters[0]);
				persistenceProbe.objectToOrigin.put(entity, persistenceProbe.getCurrentOrigin());
			}
		}
		else if (methodName.contains(ADD_COLLECTION_METHOD))
		{
			// A contains test, not equals, so any intercepted method whose name includes
			// addCollection matches; in every listed addCollection signature parameters[0] is the
			// collection.
			persistenceProbe.objectToOrigin.put(parameters[0], persistenceProbe.getCurrentOrigin());
		}
        else if (methodName.equals(ADD_ACTION_METHOD))
        {
            // Builds and stores the deferred payload for the queued action; the returned payload
            // is not needed here.
            addAction(parameters[0]);
        }
        else if (methodName.equals(EXECUTE_METHOD))
        {
            // Reuses the payload stored when the action was queued; an action that reaches execute
            // with nothing stored gets a payload built now.
            BasePayloadInfo bpi = (BasePayloadInfo)persistenceProbe.actionToPayload.get(parameters[0]);
            if (bpi == null)
            {
                bpi = addAction(parameters[0]);
            }
            // The payload, passed through AnnotationHandler.initTime, becomes the execute state
            // for this action until exitExecuteAction or exceptionExitExecuteAction runs on the
            // way out.
            persistenceProbe.getExecuteState().init(parameters[0], (PersistenceProbe.PersistencePayloadInfo)AnnotationHandler.initTime(bpi));
        }
        else if (methodName.equals(ADD_TO_BATCH_METHOD))
        {
            // No payload is passed when an entry is added; the batch payload is taken from
            // persistenceProbe when the batch runs.
            persistenceProbe.addToBatch(target, null);
        }
        else if (DO_EXECUTE_BATCH_METHOD.equals(methodName))
        {
            // Opens the batch with the shared batch payload; on normal exit the same payload goes
            // to exitExecuteBatch and is then made inactive.
            persistenceProbe.enterExecuteBatch(
                persistenceProbe.getBatchPayload(), target, false);
        }
        else if (origClassName.equals(QUERY_IMPL_CLASS))
        {
            // QueryImpl, SQLQueryImpl and CollectionFilterImpl all read the query text the same
            // way and differ only in the type passed: 0, 1 and 3.
            enterQuery(target, 0);
        }
        else if (origClassName.equals(SQL_QUERY_IMPL_CLASS))
        {
            enterQuery(target, 1);
        }
        else if (origClassName.equals(COLLECTION_FILTER_IMPL_CLASS))
        {
            enterQuery(target, 3);
        }
		else if (methodName.equals(ON_FLUSH_ENTITY))
		{
			// entity stays null if looking up or calling getEntity fails; enterPersistNew is
			// called regardless, so the exitPersistNew in both exit handlers always has a matching
			// enter.
			Object entity = null;
			try
			{
				getFlushEntityEventMethods(parameters[0]);
				entity = getEntityMethod.invoke(parameters[0], OBJECTS_NO_PARAMETERS);
			}
			catch (Throwable throwable)
			{
				AnnotationHandler.handleThrowable(throwable);
			}
			persistenceProbe.enterPersistNew(entity);
		}
		else if (methodName.equals(CASCADE))
		{
			/*
			public void cascade(EntityPersister persister, Object parent, Object anything)
			 */
			persistenceProbe.enterPersistNew(parameters[1]);
		}
    }

    /**
     * Builds the deferred payload for a queued action: the name from getEntityName, the type from
     * getOperationType on the runtime class name, and an origin. Returns null and stores nothing
     * when the action is neither an entity action nor a collection action.
     */
    private BasePayloadInfo addAction(Object action)
        throws IllegalAccessException, PrivilegedActionException
    {
        // A runtime class name such as org.hibernate.action.EntityUpdateAction drives both the
        // type and the collection test below.
        String className = action.getClass().getName();

        String name = getEntityName(action);
        if (name != null)
        {
			Origin origin = null;
			int type = getOperationType(className);
			// Type 5, returned for EntityDeleteAction, takes the current origin directly without
			// looking up the instance.
			if (type == 5)
			{
				origin = persistenceProbe.getCurrentOrigin();
			}
			else if (className.contains("Collection"))
			{
				// The collection comes from collectionField when the base class declared it,
				// otherwise from the Recreate or Update subclass field; a CollectionRemoveAction
				// under the second layout finds none and falls through to the current origin
				// below.
				Object collection = null;
				if (collectionField != null)
				{
					collection = collectionField.get(action);
				}
				else if (className.contains("Recreate") && recreateCollectionField != null)
				{
					collection = recreateCollectionField.get(action);
				}
				else if (className.contains("Update") && updateCollectionField != null)
				{
					collection = updateCollectionField.get(action);
				}
				if (collection != null)
				{
					// associate the collection with an origin
					origin = (Origin) persistenceProbe.objectToOrigin.get(collection);
					// On first sighting the collection is registered with the current origin, so
					// later actions on the same collection reuse that origin.
					if (origin == null)
					{
						origin = persistenceProbe.getCurrentOrigin();
						persistenceProbe.objectToOrigin.put(collection, origin);
					}
				}
			}
			else
			{
				// associate the entity instance with an origin
				Object instance = instanceField.get(action);
				// An instance already mapped, for example by a collection add, initializeEntity or
				// an entityIs call, keeps its earlier origin; otherwise it is registered now.
				origin = (Origin) persistenceProbe.objectToOrigin.get(instance);
				if (origin == null)
				{
					origin = persistenceProbe.getCurrentOrigin();
					persistenceProbe.objectToOrigin.put(instance, origin);
				}
			}
			// Reached when a collection action yielded no collection object.
			if (origin == null)
			{
				origin = persistenceProbe.getCurrentOrigin();
			}

			// remember the payload info so that the execution of the action can pick it up
            PersistenceProbe.PersistencePayloadInfo payloadInfo =
				new PersistenceProbe.PersistencePayloadInfo(name, type, origin);
			payloadInfo.setDeferred();
            persistenceProbe.actionToPayload.put(action, payloadInfo);

            return payloadInfo;
        }

        return null;
    }

    /**
     * autoFlushIfRequired opens a flush scope, closed by exitFlush in both exit handlers. find and
     * iterate take the query text from argument 0 with type 0; filter takes it from argument 1
     * with type 3, because argument 0 is the collection being filtered.
     */
    private void enterSessionImpl(String methodName, Object[] parameters)
    {
        if (methodName.equals(AUTO_FLUSH_IF_REQUIRED_METHOD))
        {
            persistenceProbe.enterFlush();
        }
        else if (methodName.equals(FIND_METHOD) || methodName.equals(ITERATE_METHOD))
        {
			/*
			public List find(String query)
			public List find(String query, Object value, Type type)
			public List find(String query, Object[] values, Type[] types)
			public Iterator iterate(String query)
			public Iterator iterate(String query, Object value, Type type)
			public Iterator iterate(String query, Object[] values, Type[] types)
			*/
            enterClassicQuery((String)parameters[0], 0);
        }
        else if (methodName.equals(FILTER_METHOD))
        {
			/*
			public Collection filter(Object collection, String filter)
			public Collection filter(Object collection, String filter, Object value, Type type)
			public Collection filter(Object collection, String filter, Object values[], Type[] types)
			 */
            enterClassicQuery((String)parameters[1], 3);
        }
    }

	/**
	 * Opens a query scope for string-based session queries; the query text itself becomes the
	 * payload name with no origin, and a payload already set on the query state is left in place.
	 * The SessionImpl group in the exit handlers closes it.
	 */
	void enterClassicQuery(String query, int operationType)
	{
		PersistenceProbe.QueryState queryState = persistenceProbe.enterQuery();
		if (queryState.payloadInfo == null)
		{
			queryState.payloadInfo =
				new PersistenceProbe.PersistencePayloadInfo(query, operationType, null);
		}
	}

	/**
	 * Works like enterClassicQuery, but the text comes from calling getQueryString reflectively on
	 * the query object, whose handle is resolved on first use.
	 */
	void enterQuery(Object queryImpl, int type)
        throws PrivilegedActionException, InvocationTargetException, IllegalAccessException
    {
        PersistenceProbe.QueryState queryState = persistenceProbe.enterQuery();
        if (queryState.payloadInfo == null)
        {
            getQueryMethods(queryImpl);
            queryState.payloadInfo =
				new PersistenceProbe.PersistencePayloadInfo(
					(String)getQueryStringMethod.invoke(queryImpl, OBJECTS_NO_PARAMETERS),
					type, null);
        }
    }

	/**
	 * Closes the scopes opened on enter. autoFlushIfRequired is tested before the SessionImpl
	 * group, so a flush is closed with exitFlush and not exitQuery; load is tested by name because
	 * its loader classes are not in that group. Collection mutations, addAction, addCollection,
	 * initializeEntity, entityIs and addToBatch have no exit branch.
	 */
	public void interceptionExit(InterceptorContext context, Object target,
								 Class currentClass, String origClassName,
								 String methodName, String desc,
								 Object result) 
	{	
		if (methodName.equals(AUTO_FLUSH_IF_REQUIRED_METHOD))
        {
			persistenceProbe.exitFlush();
        }
        else if (methodName.equals(LOAD_METHOD))
        {
            persistenceProbe.exitQuery();
        }
		else if (methodName.equals(FLUSH_EVERYTHING_TO_EXECUTIONS_METHOD))
		{
			// Clearing the flag lets entityIs calls after the flush map entities again.
			persistenceProbe.getExecuteState().flush = false;
		}
		else if (methodName.equals(EXECUTE_METHOD))
		{
			persistenceProbe.exitExecuteAction();
		}
		else if (methodName.equals(DO_EXECUTE_BATCH_METHOD))
		{
			// Read once, so exitExecuteBatch and setActive act on the same payload object.
			PersistenceProbe.BatchPayloadInfo batchPayloadInfo =
				persistenceProbe.getBatchPayload();
			persistenceProbe.exitExecuteBatch(batchPayloadInfo, context);
			// Made inactive only after the batch has been reported.
			batchPayloadInfo.setActive(false, false);
		}
        else if (origClassName.equals(SESSION_IMPL_CLASS) ||
			     origClassName.equals(QUERY_IMPL_CLASS) ||
			     origClassName.equals(CRITERIA_IMPL_CLASS) ||
			     origClassName.equals(SQL_QUERY_IMPL_CLASS) ||
			     origClassName.equals(COLLECTION_FILTER_IMPL_CLASS))
        {
            persistenceProbe.exitQuery();
        }
		else if (methodName.equals(CASCADE) || methodName.equals(ON_FLUSH_ENTITY))
		{
			persistenceProbe.exitPersistNew();
		}
	}

	/**
	 * Mirrors interceptionExit for a call that threw: execute and query scopes use their exception
	 * variants, while the flush scope, flush flag and persist-new scope close the same way. For
	 * doExecuteBatch the batch payload is only made inactive, without exitExecuteBatch, and load
	 * goes to exceptionExitQuery along with the query classes.
	 */
	public void interceptionExceptionExit(InterceptorContext context, Object target,
								 Class currentClass, String origClassName,
								 String methodName, String desc,
								 Throwable throwable)
	{
		if (methodName.equals(AUTO_FLUSH_IF_REQUIRED_METHOD))
        {
			persistenceProbe.exitFlush();
        }
        else if (methodName.equals(FLUSH_EVERYTHING_TO_EXECUTIONS_METHOD))
        {
            persistenceProbe.getExecuteState().flush = false;
        }
        else if (methodName.equals(EXECUTE_METHOD))
        {
			persistenceProbe.exceptionExitExecuteAction();
        }
        else if (DO_EXECUTE_BATCH_METHOD.equals(methodName))
        {
            persistenceProbe.getBatchPayload().setActive(false, false);
        }
        else if (origClassName.equals(SESSION_IMPL_CLASS) ||
                 methodName.equals(LOAD_METHOD) ||
				 origClassName.equals(QUERY_IMPL_CLASS) ||
 			     origClassName.equals(CRITERIA_IMPL_CLASS) ||
			     origClassName.equals(SQL_QUERY_IMPL_CLASS) ||
			     origClassName.equals(COLLECTION_FILTER_IMPL_CLASS))
        {
            persistenceProbe.exceptionExitQuery();
        }
		else if (methodName.equals(CASCADE) || methodName.equals(ON_FLUSH_ENTITY))
		{
			persistenceProbe.exitPersistNew();
		}
	}

    /**
     * Returns the entityName field for entity actions and the collectionRole field for collection
     * actions, and null for any other object; both field values are cast to String.
     */
    String getEntityName(Object actionInstance) throws PrivilegedActionException, IllegalAccessException
    {
        getActionFields(actionInstance);

        if (entityActionClass.isInstance(actionInstance))
        {
            return (String)entityNameField.get(actionInstance);
        }
        else if (collectionActionClass.isInstance(actionInstance))
        {
            return (String)collectionRoleField.get(actionInstance);
        }
        else
        {
            return null;
        }
    }

    /**
     * Resolves all action and event handles in one privileged pass, using the action's class
     * loader so that the library's classes load from the application side. entityNameField is
     * written last and serves as the done marker: if an earlier step throws, the error goes to
     * AnnotationHandler and the next call tries again.
     */
    void getActionFields(final Object action)
        throws PrivilegedActionException
    {
        if (entityNameField == null)
        {
            AccessController.doPrivileged(new PrivilegedExceptionAction()
            {
                public Object run() throws Exception
                {
                    try
                    {
						// Dotted class names here, as Class.forName needs; the true argument
						// initializes the class.
						Class clz = Class.forName(getSaveOrUpdateEventClassName(), true, action.getClass().getClassLoader());
						entityField = clz.getDeclaredField("entity");
						entityField.setAccessible(true);

                        collectionActionClass = Class.forName(getActionPackage() + "CollectionAction",
                            true, action.getClass().getClassLoader());
                        collectionRoleField = collectionActionClass.getDeclaredField("collectionRole");
                        collectionRoleField.setAccessible(true);

						// Two layouts are handled: a collection field on the base collection
						// action, or separate ones on the update and recreate subclasses.
						try
						{
							collectionField = collectionActionClass.getDeclaredField("collection");
							collectionField.setAccessible(true);
						}
						catch (NoSuchFieldException ignored)
						{
							// otherwise the collection field is declared in the subclasses
							clz = Class.forName(getActionPackage() + "CollectionUpdateAction",
								true, action.getClass().getClassLoader());
							updateCollectionField = clz.getDeclaredField("collection");
							updateCollectionField.setAccessible(true);

							clz = Class.forName(getActionPackage() + "CollectionRecreateAction",
									true, action.getClass().getClassLoader());
							recreateCollectionField = clz.getDeclaredField("collection");
							recreateCollectionField.setAccessible(true);
						}


                        entityActionClass = Class.forName(getActionPackage() + "EntityAction",
                            true, action.getClass().getClassLoader());

                        instanceField = entityActionClass.getDeclaredField("instance");
                        instanceField.setAccessible(true);

                        // Assigned through a local and only after every other handle, so a thread
                        // whose volatile read sees entityNameField non-null also sees every handle
                        // written before it.
                        Field f = entityActionClass.getDeclaredField("entityName");
                        f.setAccessible(true);
                        entityNameField = f;
                    }
                    catch (Throwable throwable)
                    {
                        AnnotationHandler.handleThrowable(throwable);
                    }
                    return null;
                }
            });
        }
    }

    /**
     * Package prefix, with trailing dot, for the action classes; protected so a subclass can point
     * the lookups at another package.
     */
    protected String getActionPackage()
    {
        return "org.hibernate.action.";
    }

	/**
	 * Class whose entity field the entityIs branch reads; protected for the same reason as
	 * getActionPackage.
	 */
	protected String getSaveOrUpdateEventClassName()
	{
		return "org.hibernate.event.SaveOrUpdateEvent";
	}

	/**
	 * Caches getEntity from the runtime class of the first event seen; getMethod finds public
	 * methods only, inherited ones included.
	 */
	void getFlushEntityEventMethods(final Object event)
		throws PrivilegedActionException
	{
		if (getEntityMethod == null)
		{
			AccessController.doPrivileged(new PrivilegedExceptionAction()
			{
				public Object run() throws Exception
				{
					try
					{
						getEntityMethod = event.getClass().getMethod("getEntity", CLASSES_NO_PARAMETERS);
					}
					catch (Throwable throwable)
					{
						AnnotationHandler.handleThrowable(throwable);
					}
					return null;
				}
			});
		}
	}

    /**
     * Looks for entityName first on AbstractEntityLoader, then on EntityLoader, and reports both
     * errors only when neither class yields the field. The argument is the intercepted loader,
     * used only for its class loader.
     */
    void getLoadEventMethods(final Object event)
        throws PrivilegedActionException
    {
        if (loaderEntityNameField == null)
        {
            AccessController.doPrivileged(new PrivilegedExceptionAction()
            {
                public Object run() throws Exception
                {
                    try
                    {
						Class clz = Class.forName("org.hibernate.loader.entity.AbstractEntityLoader", true, event.getClass().getClassLoader());
						Field f = clz.getDeclaredField("entityName");
						f.setAccessible(true);
						loaderEntityNameField = f;
					}
					catch (Throwable throwable)
					{
						try
						{
							Class clz = Class.forName("org.hibernate.loader.entity.EntityLoader", true, event.getClass().getClassLoader());
							Field f = clz.getDeclaredField("entityName");
							f.setAccessible(true);
							loaderEntityNameField = f;
						}
						catch (Throwable t)
						{
							AnnotationHandler.handleThrowable(throwable);
							AnnotationHandler.handleThrowable(t);
						}
                    }
                    return null;
                }
            });
        }
    }

    /**
     * Looks up getQueryString on the Query interface rather than on the target's own class, so the
     * handle works for any query object that implements it.
     */
    private void getQueryMethods(final Object query)
            throws PrivilegedActionException
    {
        if (getQueryStringMethod == null)
        {
            AccessController.doPrivileged(new PrivilegedExceptionAction()
            {
                public Object run() throws Exception
                {
                    try
                    {
						Class c = Class.forName("org.hibernate.Query", true, query.getClass().getClassLoader());
                        getQueryStringMethod = c.getMethod("getQueryString", CLASSES_NO_PARAMETERS);
                    }
					catch (Throwable throwable)
                    {
                        AnnotationHandler.handleThrowable(throwable);
                    }
                    return null;
                }
            });
        }
    }

	/**
	 * Maps an action class name to its operation type by suffix, so the package prefix makes no
	 * difference. Example: org.hibernate.action.CollectionUpdateAction gives 9, the same as
	 * CollectionRecreateAction, and an unlisted class gives 0. EntityIdentityInsertAction does not
	 * end with EntityInsertAction, since the letter case differs, but both give 6.
	 */
	static int getOperationType(String className)
	{
		if (className.endsWith("CollectionRecreateAction"))
		{
			return 9;
		}
		else if (className.endsWith("CollectionRemoveAction"))
		{
			return 8;
		}
		else if (className.endsWith("CollectionUpdateAction"))
		{
			return 9;
		}
		else if (className.endsWith("EntityDeleteAction"))
		{
			return 5;
		}
		else if (className.endsWith("EntityIdentityInsertAction"))
		{
			return 6;
		}
		else if (className.endsWith("EntityInsertAction"))
		{
			return 6;
		}
		else if (className.endsWith("EntityUpdateAction"))
		{
			return 7;
		}
		return 0;
	}

    /**
     * No metadata is supplied; any call throws UnsupportedOperationException.
     */
    @Override
    public ProbeMetaData getMetaData()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Declares each intercepted method as an internal class name, a method name and a JVM
     * descriptor; the parameter positions used in interceptionEnter rely on these signatures, for
     * example parameters[0] is the action for execute and parameters[1] is the parent for cascade.
     */
    public InterceptionMethod[] getInterceptionMethods()
    {
        // Several entries share a method name with different descriptors, one per overload or per
        // action class, so each is registered on its own; the collection entries cover add,
        // addAll, put, putAll and set, whose descriptors feed the offset and unpacking tests in
        // interceptionEnter.
        return new InterceptionMethod[]
            {
				/*
				public void cascade(EntityPersister persister, Object parent, Object anything)
				*/
                new InterceptionMethod("org/hibernate/engine/Cascade", "cascade",
                    "(Lorg/hibernate/persister/entity/EntityPersister;" +
					 "Ljava/lang/Object;" +
					 "Ljava/lang/Object;)V"),
                new InterceptionMethod(ACTION_QUEUE_CLASS, EXECUTE_METHOD,
                    "(Lorg/hibernate/action/Executable;)V"),
                new InterceptionMethod(ACTION_QUEUE_CLASS, ADD_ACTION_METHOD,
                    "(Lorg/hibernate/action/CollectionRecreateAction;)V"),
                new InterceptionMethod(ACTION_QUEUE_CLASS, ADD_ACTION_METHOD,
                    "(Lorg/hibernate/action/CollectionRemoveAction;)V"),
                new InterceptionMethod(ACTION_QUEUE_CLASS, ADD_ACTION_METHOD,
                    "(Lorg/hibernate/action/CollectionUpdateAction;)V"),
                new InterceptionMethod(ACTION_QUEUE_CLASS, ADD_ACTION_METHOD,
                    "(Lorg/hibernate/action/EntityDeleteAction;)V"),
                new InterceptionMethod(ACTION_QUEUE_CLASS, ADD_ACTION_METHOD,
                    "(Lorg/hibernate/action/EntityIdentityInsertAction;)V"),
                new InterceptionMethod(ACTION_QUEUE_CLASS, ADD_ACTION_METHOD,
                    "(Lorg/hibernate/action/EntityInsertAction;)V"),
                new InterceptionMethod(ACTION_QUEUE_CLASS, ADD_ACTION_METHOD,
                    "(Lorg/hibernate/action/EntityUpdateAction;)V"),
				/*
				DefaultFlushEntityEventListener:
					public void onFlushEntity(FlushEntityEvent event)
				*/
				new InterceptionMethod("org/hibernate/event/def/DefaultFlushEntityEventListener", "onFlushEntity",
					"(Lorg/hibernate/event/FlushEntityEvent;)V"),
				/*
				AbstractFlushingEventListener:
					protected void flushEverythingToExecutions(FlushEvent event)
				*/
				new InterceptionMethod("org/hibernate/event/def/AbstractFlushingEventListener",
					"flushEverythingToExecutions", "(Lorg/hibernate/event/FlushEvent;)V"),
				/*
				DefaultSaveOrUpdateEventListener:
					protected Serializable entityIsPersistent(SaveOrUpdateEvent event)
					protected void entityIsDetached(SaveOrUpdateEvent event)
				*/
				new InterceptionMethod("org/hibernate/event/def/DefaultSaveOrUpdateEventListener", "entityIsPersistent",
					"(Lorg/hibernate/event/SaveOrUpdateEvent;)Ljava/io/Serializable;"),
				new InterceptionMethod("org/hibernate/event/def/DefaultSaveOrUpdateEventListener", "entityIsDetached",
					"(Lorg/hibernate/event/SaveOrUpdateEvent;)V"),
                new InterceptionMethod(BATCHING_BATCHER_CLASS, ADD_TO_BATCH_METHOD,
                    "(Lorg/hibernate/jdbc/Expectation;)V"),
                new InterceptionMethod(BATCHING_BATCHER_CLASS, ADD_TO_BATCH_METHOD,
                    "(I)V"),
                new InterceptionMethod(BATCHING_BATCHER_CLASS, DO_EXECUTE_BATCH_METHOD,
                    "(Ljava/sql/PreparedStatement;)V"),
				/*
				 	public void addCollection(PersistentCollection collection, CollectionEntry entry, Serializable disassembledKey)
				*/
                new InterceptionMethod(STATEFUL_PERSISTENCE_CONTEXT_CLASS,
					ADD_COLLECTION_METHOD,
					"(Lorg/hibernate/collection/PersistentCollection;" +
					 "Lorg/hibernate/engine/CollectionEntry;" +
					 "Ljava/io/Serializable;)V"),
                new InterceptionMethod(STATEFUL_PERSISTENCE_CONTEXT_CLASS,
					ADD_COLLECTION_METHOD,
					"(Lorg/hibernate/collection/PersistentCollection;" +
					 "Lorg/hibernate/persister/collection/CollectionPersister;)V"),
                new InterceptionMethod("org/hibernate/engine/PersistenceContext", ADD_COLLECTION_METHOD,
					"(Lorg/hibernate/collection/PersistentCollection;" +
					"Lorg/hibernate/engine/CollectionEntry;" +
					"Ljava/io/Serializable;" +
					"Lorg/hibernate/EntityMode;)V" ),
                new InterceptionMethod("org/hibernate/engine/PersistenceContext", ADD_COLLECTION_METHOD,
					"(Lorg/hibernate/collection/PersistentCollection;)Lorg/hibernate/engine/CollectionEntry;"),
				/*
				SessionImpl:
					public boolean autoFlushIfRequired(Set querySpaces)
				*/
                new InterceptionMethod(SESSION_IMPL_CLASS,
					AUTO_FLUSH_IF_REQUIRED_METHOD,
					"(Ljava/util/Set;)Z"),
				/*
				TwoPhaseLoad:
					public static void initializeEntity(
						Object entity,
						boolean readOnly,
						SessionImplementor session,
						PreLoadEvent preLoadEvent,
						PostLoadEvent postLoadEvent)
				 */
                new InterceptionMethod("org/hibernate/engine/TwoPhaseLoad", INITIALIZE_ENTITY_METHOD,
                    "(Ljava/lang/Object;ZLorg/hibernate/engine/SessionImplementor;Lorg/hibernate/event/PreLoadEvent;Lorg/hibernate/event/PostLoadEvent;)V"),
				/*
				AbstractEntityLoader:
					public Object load(
						SessionImplementor session,
						Object id,
						Object optionalObject,
						Serializable optionalId,
						LockOptions lockOptions)
					public Object load(
						SessionImplementor session,
						Object id,
						Object optionalObject,
						Serializable optionalId)
				*/
                new InterceptionMethod("org/hibernate/loader/entity/AbstractEntityLoader",
					LOAD_METHOD,
					"(Lorg/hibernate/engine/SessionImplementor;" +
					 "Ljava/lang/Object;" +
					 "Ljava/lang/Object;" +
					 "Ljava/io/Serializable;" +
					 "Lorg/hibernate/LockOptions;)Ljava/lang/Object;"),
                new InterceptionMethod("org/hibernate/loader/entity/AbstractEntityLoader",
					LOAD_METHOD,
					"(Lorg/hibernate/engine/SessionImplementor;" +
					 "Ljava/lang/Object;" +
					 "Ljava/lang/Object;" +
					 "Ljava/io/Serializable;)Ljava/lang/Object;"),
				/*
				EntityLoader:
					public Object load(
						SessionImplementor session,
						Object id, Object optionalObject,
						Serializable optionalId)
				*/
                new InterceptionMethod("org/hibernate/loader/entity/EntityLoader",
					LOAD_METHOD,
					"(Lorg/hibernate/engine/SessionImplementor;" +
					 "Ljava/lang/Object;" +
					 "Ljava/lang/Object;" +
					 "Ljava/io/Serializable;)Ljava/lang/Object;"),
				/*
				PersistentSet:
					public boolean add(Object o)
					public boolean addAll(Collection values)
				*/
                new InterceptionMethod("org/hibernate/collection/PersistentSet",
					"add", "(Ljava/lang/Object;)Z"),
                new InterceptionMethod("org/hibernate/collection/PersistentSet",
					"addAll", "(Ljava/util/Collection;)Z"),
				/*
				PersistentMap:
					public Object put(Object key, Object value)
					public void putAll(Map map)
				*/
                new InterceptionMethod("org/hibernate/collection/PersistentMap",
					"put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;"),
                new InterceptionMethod("org/hibernate/collection/PersistentMap",
					"putAll", "(Ljava/util/Map;)V"),
				/*
				PersistentList:
					public boolean add(Object o)
					public void add(int index, Object element)
					public boolean addAll(Collection c)
					public boolean addAll(int startIndex, Collection c)
					public Object set(int i, Object o)
				*/
                new InterceptionMethod("org/hibernate/collection/PersistentList",
					"add", "(Ljava/lang/Object;)Z"),
                new InterceptionMethod("org/hibernate/collection/PersistentList",
					"add", "(ILjava/lang/Object;)V"),
                new InterceptionMethod("org/hibernate/collection/PersistentList",
					"addAll", "(Ljava/util/Collection;)Z"),
                new InterceptionMethod("org/hibernate/collection/PersistentList",
					"addAll", "(ILjava/util/Collection;)Z"),
                new InterceptionMethod("org/hibernate/collection/PersistentList",
					"set", "(ILjava/lang/Object;)Ljava/lang/Object;"),
				/*
				PersistentBag:
					public boolean add(Object o)
					public void add(int index, Object element)
					public boolean addAll(Collection c)
					public boolean addAll(int startIndex, Collection c)
					public Object set(int i, Object o)
				*/
                new InterceptionMethod("org/hibernate/collection/PersistentBag",
					"add", "(Ljava/lang/Object;)Z"),
                new InterceptionMethod("org/hibernate/collection/PersistentBag",
					"add", "(ILjava/lang/Object;)V"),
                new InterceptionMethod("org/hibernate/collection/PersistentBag",
					"addAll", "(Ljava/util/Collection;)Z"),
                new InterceptionMethod("org/hibernate/collection/PersistentBag",
					"addAll", "(ILjava/util/Collection;)Z"),
                new InterceptionMethod("org/hibernate/collection/PersistentBag",
					"set", "(ILjava/lang/Object;)Ljava/lang/Object;"),
				/*
				PersistentIdentifierBag:
					public boolean add(Object o)
					public void add(int index, Object element)
					public boolean addAll(Collection c)
					public boolean addAll(int startIndex, Collection c)
					public Object set(int i, Object o)
				*/
                new InterceptionMethod("org/hibernate/collection/PersistentIdentifierBag",
					"add", "(Ljava/lang/Object;)Z"),
                new InterceptionMethod("org/hibernate/collection/PersistentIdentifierBag",
					"add", "(ILjava/lang/Object;)V"),
                new InterceptionMethod("org/hibernate/collection/PersistentIdentifierBag",
					"addAll", "(Ljava/util/Collection;)Z"),
                new InterceptionMethod("org/hibernate/collection/PersistentIdentifierBag",
					"addAll", "(ILjava/util/Collection;)Z"),
                new InterceptionMethod("org/hibernate/collection/PersistentIdentifierBag",
					"set", "(ILjava/lang/Object;)Ljava/lang/Object;"),
				/*
				QueryImpl:
					public ScrollableResults scroll(ScrollMode scrollMode)
					public List list()
					public Iterator iterate()
					public int executeUpdate()
				*/
                new InterceptionMethod(QUERY_IMPL_CLASS,
                    "scroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/ScrollableResults;"),
                new InterceptionMethod(QUERY_IMPL_CLASS,
					"list", "()Ljava/util/List;"),
                new InterceptionMethod(QUERY_IMPL_CLASS,
					"iterate", "()Ljava/util/Iterator;"),
                new InterceptionMethod(QUERY_IMPL_CLASS,
					"executeUpdate", "()I"),
				/*
				CriteriaImpl:
					public ScrollableResults scroll(ScrollMode scrollMode)
					public List list()
				 */
                new InterceptionMethod(CRITERIA_IMPL_CLASS,
					"scroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/ScrollableResults;"),
                new InterceptionMethod(CRITERIA_IMPL_CLASS,
					"list", "()Ljava/util/List;"),
				/*
				SQLQueryImpl:
					public ScrollableResults scroll(ScrollMode scrollMode)
					public List list()
					public Iterator iterate()
					public int executeUpdate()
				*/
                new InterceptionMethod(SQL_QUERY_IMPL_CLASS,
                    "scroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/ScrollableResults;"),
                new InterceptionMethod(SQL_QUERY_IMPL_CLASS,
					"list", "()Ljava/util/List;"),
                new InterceptionMethod(SQL_QUERY_IMPL_CLASS,
					"iterate", "()Ljava/util/Iterator;"),
                new InterceptionMethod(SQL_QUERY_IMPL_CLASS,
					"executeUpdate", "()I"),
				/*
				CollectionFilterImpl:
					public List list()
					public Iterator iterate()
				 */
                new InterceptionMethod(COLLECTION_FILTER_IMPL_CLASS,
					"list", "()Ljava/util/List;"),
                new InterceptionMethod(COLLECTION_FILTER_IMPL_CLASS,
					"iterate", "()Ljava/util/Iterator;"),
				/*
				SessionImpl:
					public List find(String query)
					public List find(String query, Object value, Type type)
					public List find(String query, Object[] values, Type[] types)
					public Iterator iterate(String query)
					public Iterator iterate(String query, Object value, Type type)
					public Iterator iterate(String query, Object[] values, Type[] types)
					public Collection filter(Object collection, String filter)
					public Collection filter(Object collection, String filter, Object value, Type type)
					public Collection filter(Object collection, String filter, Object values[], Type[] types)
				 */
                new InterceptionMethod(SESSION_IMPL_CLASS,
					FIND_METHOD, "(Ljava/lang/String;)Ljava/util/List;"),
                new InterceptionMethod(SESSION_IMPL_CLASS,
					FIND_METHOD, "(Ljava/lang/String;Ljava/lang/Object;Lorg/hibernate/type/Type;)Ljava/util/List;"),
                new InterceptionMethod(SESSION_IMPL_CLASS,
					FIND_METHOD, "(Ljava/lang/String;[Ljava/lang/Object;[Lorg/hibernate/type/Type;)Ljava/util/List;"),
                new InterceptionMethod(SESSION_IMPL_CLASS,
					ITERATE_METHOD, "(Ljava/lang/String;)Ljava/util/Iterator;"),
                new InterceptionMethod(SESSION_IMPL_CLASS,
					ITERATE_METHOD, "(Ljava/lang/String;Ljava/lang/Object;Lorg/hibernate/type/Type;)Ljava/util/Iterator;"),
                new InterceptionMethod(SESSION_IMPL_CLASS,
					ITERATE_METHOD, "(Ljava/lang/String;[Ljava/lang/Object;[Lorg/hibernate/type/Type;)Ljava/util/Iterator;"),
                new InterceptionMethod(SESSION_IMPL_CLASS,
					FILTER_METHOD, "(Ljava/lang/Object;Ljava/lang/String;)Ljava/util/Collection;"),
                new InterceptionMethod(SESSION_IMPL_CLASS,
					FILTER_METHOD, "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/Object;Lorg/hibernate/type/Type;)Ljava/util/Collection;"),
                new InterceptionMethod(SESSION_IMPL_CLASS,
					FILTER_METHOD, "(Ljava/lang/Object;Ljava/lang/String;[Ljava/lang/Object;[Lorg/hibernate/type/Type;)Ljava/util/Collection;"),
            };
    }
}
