/*
 * Records JDBC activity for the agent. It names the driver, data source, connection, statement and
 * parameter-setter methods to intercept. Its enter, exit and exception-exit callbacks turn those
 * calls into connection open and close events, one custom event per statement execution with the
 * SQL and optional parameter values, payload entries and telemetry counters. SQL reaches an
 * execution by one of three routes: the Statement argument itself, the string pushed when
 * prepareStatement/prepareCall is entered and bound to the returned statement on exit, or a
 * per-statement batch entry built up by addBatch. A per-thread QueryState counts nested executions
 * so that only the outermost one is recorded, and identity maps keyed by statement, connection or
 * data source carry state from one intercepted call to the next.
 */
package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.AbstractInterceptorProbe;
import com.zendeno.agent.probe.AgentProbeConfig;
import com.zendeno.agent.probe.AnnotationHandler;
import com.zendeno.agent.probe.ProbeContextImpl;
import com.zendeno.agent.probe.ProbeState;
import com.zendeno.agent.probe.builtin.persistence.PersistenceProbe;
import com.zendeno.agent.probe.events.LinkedDurationEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.util.collection.WeakIdentityHashMap;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;
import com.zendeno.api.agent.probe.ProbeContext;
import com.zendeno.api.agent.probe.ProbeEvent;
import com.zendeno.api.agent.probe.ProbeMetaData;
import com.zendeno.api.agent.probe.TelemetryProbe;
import com.zendeno.api.agent.probe.ThreadLocalStack;
import com.zendeno.api.agent.probe.Unit;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.sql.DataSource;

/**
 * Probe for JDBC.
 */
public class JdbcProbe extends AbstractInterceptorProbe implements TelemetryProbe {
    /**
     * Type codes passed to startCustomState and createCustomEvent; their values 0, 1 and 2 are
     * positions in the customTypeNames array built in getMetaData, so the two must be kept in the
     * same order.
     */
    private static final int TYPE_STATEMENT_EXECUTION = 0;
    private static final int TYPE_PREPARED_STATEMENT_EXECUTION = 1;
    private static final int TYPE_BATCH_EXECUTION = 2;

    /* {set...}(..., String value) */
    public static final String PSTMT_METHOD_SET_NULL = "setNull";
    /**
     * Any intercepted method whose name starts with this prefix is handled as a parameter setter
     * and goes no further in interceptionEnter, interceptionExit or interceptionExceptionExit.
     * BasicDataSource.setUrl also starts with it, which is why the class checks run before this
     * prefix check in both enter and exit.
     */
    public static final String PSTMT_METHOD_PREFIX_SET = "set";

    /* ResultSet executeQuery(String) */
    private static final String STMT_METHOD_EXECUTE_QUERY = "executeQuery";
    /**
     * Signatures are JVM method descriptors and are compared as exact strings with the intercepted
     * signature; for example this one matches executeQuery(String) returning a ResultSet, but not
     * the no-argument PreparedStatement variant declared further down.
     */
    private static final String STMT_SIGNATURE_EXECUTE_QUERY = "(Ljava/lang/String;)Ljava/sql/ResultSet;";  //$NON-NLS-1$
    /* int executeUpdate(String) *//* int executeUpdate(String, int) *//*
      * int executeUpdate(String,int[]) *//*
      * int executeUpdate(String,String[])
      */
    private static final String STMT_METHOD_EXECUTE_UPDATE = "executeUpdate"; //$NON-NLS-1$
    private static final String STMT_SIGNATURE_EXECUTE_UPDATE_1 = "(Ljava/lang/String;)I"; //$NON-NLS-1$
    private static final String STMT_SIGNATURE_EXECUTE_UPDATE_2 = "(Ljava/lang/String;I)I"; //$NON-NLS-1$
    private static final String STMT_SIGNATURE_EXECUTE_UPDATE_3 = "(Ljava/lang/String;[I)I";  //$NON-NLS-1$
    private static final String STMT_SIGNATURE_EXECUTE_UPDATE_4 = "(Ljava/lang/String;[Ljava/lang/String;)I";  //$NON-NLS-1$
    /* boolean execute(String) *//*
      * boolean execute(String, int)
      */
    private static final String STMT_METHOD_EXECUTE = "execute"; //$NON-NLS-1$
    private static final String STMT_SIGNATURE_EXECUTE_1 = "(Ljava/lang/String;)Z"; //$NON-NLS-1$
    private static final String STMT_SIGNATURE_EXECUTE_2 = "(Ljava/lang/String;I)Z"; //$NON-NLS-1$
    private static final String STMT_SIGNATURE_EXECUTE_3 = "(Ljava/lang/String;[I)Z"; //$NON-NLS-1$
    private static final String STMT_SIGNATURE_EXECUTE_4 = "(Ljava/lang/String;[Ljava/lang/String;)Z"; //$NON-NLS-1$

    /* void addBatch(String) */
    private static final String STMT_METHOD_ADD_BATCH = "addBatch";  //$NON-NLS-1$
    private static final String STMT_SIGNATURE_ADD_BATCH = "(Ljava/lang/String;)V";  //$NON-NLS-1$

    /* int[] executeBatch() */
    public static final String STMT_METHOD_EXECUTE_BATCH = "executeBatch"; //$NON-NLS-1$
    public static final String STMT_SIGNATURE_EXECUTE_BATCH = "()[I"; //$NON-NLS-1$

    /* void clearBatch() */
    private static final String STMT_METHOD_CLEAR_BATCH = "clearBatch";   //$NON-NLS-1$
    private static final String STMT_SIGNATURE_CLEAR_BATCH = "()V"; //$NON-NLS-1$

    /* void addBatch() */
    private static final String PSTMT_METHOD_ADD_BATCH = "addBatch";  //$NON-NLS-1$
    private static final String PSTMT_SIGNATURE_ADD_BATCH = "()V";  //$NON-NLS-1$

    private static final String PSTMT_METHOD_EXECUTE_QUERY = "executeQuery"; //$NON-NLS-1$
    private static final String PSTMT_SIGNATURE_EXECUTE_QUERY = "()Ljava/sql/ResultSet;"; //$NON-NLS-1$
    private static final String PSTMT_METHOD_EXECUTE_UPDATE = "executeUpdate"; //$NON-NLS-1$
    private static final String PSTMT_SIGNATURE_EXECUTE_UPDATE = "()I"; //$NON-NLS-1$
    private static final String PSTMT_METHOD_EXECUTE = "execute"; //$NON-NLS-1$
    private static final String PSTMT_SIGNATURE_EXECUTE = "()Z"; //$NON-NLS-1$

    private static final String CONN_METHOD_PREPARE_STATEMENT = "prepareStatement"; //$NON-NLS-1$
    private static final String CONN_SIGNATURE_PREPARE_STATEMENT_1 =
            "(Ljava/lang/String;)Ljava/sql/PreparedStatement;"; //$NON-NLS-1$
    private static final String CONN_SIGNATURE_PREPARE_STATEMENT_2 =
            "(Ljava/lang/String;I)Ljava/sql/PreparedStatement;"; //$NON-NLS-1$
    private static final String CONN_SIGNATURE_PREPARE_STATEMENT_3 =
            "(Ljava/lang/String;[I)Ljava/sql/PreparedStatement;"; //$NON-NLS-1$
    private static final String CONN_SIGNATURE_PREPARE_STATEMENT_4 =
            "(Ljava/lang/String;II)Ljava/sql/PreparedStatement;"; //$NON-NLS-1$
    private static final String CONN_SIGNATURE_PREPARE_STATEMENT_5 =
            "(Ljava/lang/String;III)Ljava/sql/PreparedStatement;"; //$NON-NLS-1$
    private static final String CONN_SIGNATURE_PREPARE_STATEMENT_6 =
            "(Ljava/lang/String;[Ljava/lang/String;)Ljava/sql/PreparedStatement;"; //$NON-NLS-1$

    private static final String CONN_METHOD_CLOSE = "close"; //$NON-NLS-1$
    private static final String CONN_SIGNATURE_CLOSE = "()V"; //$NON-NLS-1$
    private static final String CONN_METHOD_PREPARE_CALL = "prepareCall"; //$NON-NLS-1$
    private static final String CONN_SIGNATURE_PREPARE_CALL_1 =
            "(Ljava/lang/String;)Ljava/sql/CallableStatement;"; //$NON-NLS-1$
    private static final String CONN_SIGNATURE_PREPARE_CALL_2 =
            "(Ljava/lang/String;II)Ljava/sql/CallableStatement;"; //$NON-NLS-1$
    private static final String CONN_SIGNATURE_PREPARE_CALL_3 =
            "(Ljava/lang/String;III)Ljava/sql/CallableStatement;"; //$NON-NLS-1$


    private static final String METHOD_CONNECT = "connect";
    private static final String SIGNATURE_CONNECT = "(Ljava/lang/String;Ljava/util/Properties;)Ljava/sql/Connection;";
    private static final String METHOD_GET_CONNECTION = "getConnection";
    /* getConnection(String, String) */
    private static final String DATA_SOURCE_SIGNATURE_GET_CONNECTION_1 =
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/sql/Connection;";
    /* getConnection() */
    private static final String DATA_SOURCE_SIGNATURE_GET_CONNECTION_2 =
            "()Ljava/sql/Connection;";

    private static final String CLASS_INITIAL_CONTEXT = "javax/naming/InitialContext";
    private static final String INCON_METHOD_LOOKUP = "lookup";
    private static final String INCON_SIGNATURE_LOOKUP = "(Ljava/lang/String;)Ljava/lang/Object;";

    private static final String CLASS_BASIC_DATA_SOURCE = "org/apache/commons/dbcp/BasicDataSource";
    private static final String BDS_METHOD_SET_URL = "setUrl";
    private static final String BDS_SIGNATURE_SET_URL = "(Ljava/lang/String;)V";

    private static final String UNKNOWN = "<unknown>"; //$NON-NLS-1$
    /**
     * Orders parameter keys in the TreeMaps of preparedStatementToParameters. Two Integers or two
     * Strings compare naturally; an Integer against a String returns 1, so Integers sort after
     * Strings, and every other mixed pair returns -1. Only Integer keys are stored by
     * checkSetParameters, so in practice the map is ordered by parameter index, e.g. keys 3, 1, 2
     * iterate as 1, 2, 3.
     */
    private static final Comparator PARAMETER_COMPARATOR = new Comparator() {
        public int compare(Object o1, Object o2) {
            if (o1 instanceof Integer && o2 instanceof Integer) {
                return ((Integer) o1).compareTo((Integer) o2);
            } else if (o1 instanceof String && o2 instanceof String) {
                return ((String) o1).compareTo((String) o2);
            } else if ((o1 instanceof Integer && o2 instanceof String)) {
                return 1;
            }
            return -1;
        }
    };
    /**
     * Shared result for a null parameter map with no target buffer; it is only appended to a
     * description and never written to.
     */
    private static final StringBuffer EMPTY_BUFFER = new StringBuffer();


    /**
     * Static, so one setting covers every JdbcProbe instance; it gates both the capture of setter
     * values and their addition to event descriptions.
     */
    private static boolean recordPreparedStatementParameters;
    /**
     * Per-thread nesting state for statement executions; each thread gets its own QueryState on
     * first use, so executeEnter and executeExit on one thread never see another thread's counter.
     */
    private ThreadLocal queryState = new ThreadLocal() {
        protected Object initialValue() {
            return new QueryState();
        }
    };

    // thread local
    private ThreadLocalStack sqlStringStack = new ThreadLocalStack();

    // weak synchronized
    private Map preparedStatementToString = Collections.synchronizedMap(new WeakIdentityHashMap());
    /**
     * Index-to-value text for each prepared statement, filled by the setter interceptions and read
     * when the statement executes or calls addBatch(); values stay in the map after execution, so
     * a later call to the same setter index overwrites the earlier value.
     */
    private Map preparedStatementToParameters = Collections.synchronizedMap(new WeakIdentityHashMap());
    /**
     * Pending batch per statement, created on the first addBatch, dropped on clearBatch, and
     * removed when executeBatch exits or fails.
     */
    private Map statementToBatchEntry = Collections.synchronizedMap(new WeakIdentityHashMap());
    /**
     * Open events for connections obtained from a DataSource that have not yet been sent;
     * executeExit removes and sends one the first time a statement on that connection finishes.
     */
    private Map connectionToOpenEvent = Collections.synchronizedMap(new WeakIdentityHashMap());
    /**
     * Name under which a data source was obtained: the JNDI lookup name for InitialContext.lookup
     * results, or the URL passed to BasicDataSource.setUrl.
     */
    private Map dataSourceToString = Collections.synchronizedMap(new WeakIdentityHashMap());

    // counters for telemetry
    private int executedStatements;
    /**
     * Sum of execution times since the last fillTelemetryData call, as returned by
     * queryInfo.getTime(4); executedStatements is the matching count.
     */
    private int executionTime;

    // only for JNDI/Dbcp interception
    private ThreadLocal contextString = new ThreadLocal();

    /**
     * Returns the previous value so a caller can switch recording on or off temporarily and
     * restore it afterwards.
     */
    public static boolean setRecordPreparedStatementParameters(boolean recordPreparedStatementParameters) {
        boolean last = JdbcProbe.recordPreparedStatementParameters;
        JdbcProbe.recordPreparedStatementParameters = recordPreparedStatementParameters;
        return last;
    }

    /**
     * Entries with only a method name and descriptor apply to any class declaring that method;
     * those with a class name as well (InitialContext.lookup, BasicDataSource.setUrl) are limited
     * to that class. The setter list covers both index-based and name-based parameters, although
     * checkSetParameters only stores values whose first argument is an Integer.
     */
    public InterceptionMethod[] getInterceptionMethods() {
        return new InterceptionMethod[]{
                // start object for meta data
                new InterceptionMethod(METHOD_CONNECT, SIGNATURE_CONNECT),
                // start object for meta data
                new InterceptionMethod(METHOD_GET_CONNECTION, DATA_SOURCE_SIGNATURE_GET_CONNECTION_1),
                // start object for meta data
                new InterceptionMethod(METHOD_GET_CONNECTION, DATA_SOURCE_SIGNATURE_GET_CONNECTION_2),

                new InterceptionMethod(CLASS_INITIAL_CONTEXT, INCON_METHOD_LOOKUP, INCON_SIGNATURE_LOOKUP),
                new InterceptionMethod(CLASS_BASIC_DATA_SOURCE, BDS_METHOD_SET_URL, BDS_SIGNATURE_SET_URL),

                // end object for meta data
                new InterceptionMethod(CONN_METHOD_CLOSE, CONN_SIGNATURE_CLOSE),

                // Statements
                new InterceptionMethod(STMT_METHOD_EXECUTE_QUERY, STMT_SIGNATURE_EXECUTE_QUERY),
                new InterceptionMethod(STMT_METHOD_EXECUTE_UPDATE, STMT_SIGNATURE_EXECUTE_UPDATE_1),
                new InterceptionMethod(STMT_METHOD_EXECUTE_UPDATE, STMT_SIGNATURE_EXECUTE_UPDATE_2),
                new InterceptionMethod(STMT_METHOD_EXECUTE_UPDATE, STMT_SIGNATURE_EXECUTE_UPDATE_3),
                new InterceptionMethod(STMT_METHOD_EXECUTE_UPDATE, STMT_SIGNATURE_EXECUTE_UPDATE_4),
                new InterceptionMethod(STMT_METHOD_EXECUTE, STMT_SIGNATURE_EXECUTE_1),
                new InterceptionMethod(STMT_METHOD_EXECUTE, STMT_SIGNATURE_EXECUTE_2),
                new InterceptionMethod(STMT_METHOD_EXECUTE, STMT_SIGNATURE_EXECUTE_3),
                new InterceptionMethod(STMT_METHOD_EXECUTE, STMT_SIGNATURE_EXECUTE_4),
                new InterceptionMethod(STMT_METHOD_ADD_BATCH, STMT_SIGNATURE_ADD_BATCH),
                new InterceptionMethod(STMT_METHOD_EXECUTE_BATCH, STMT_SIGNATURE_EXECUTE_BATCH),
                new InterceptionMethod(STMT_METHOD_CLEAR_BATCH, STMT_SIGNATURE_CLEAR_BATCH),


                // PreparedStatements
                new InterceptionMethod(PSTMT_METHOD_EXECUTE_QUERY, PSTMT_SIGNATURE_EXECUTE_QUERY),
                new InterceptionMethod(PSTMT_METHOD_EXECUTE_UPDATE, PSTMT_SIGNATURE_EXECUTE_UPDATE),
                new InterceptionMethod(PSTMT_METHOD_EXECUTE, PSTMT_SIGNATURE_EXECUTE),
                new InterceptionMethod(PSTMT_METHOD_ADD_BATCH, PSTMT_SIGNATURE_ADD_BATCH),

                // obtaining prepared/callable statements
                new InterceptionMethod(CONN_METHOD_PREPARE_STATEMENT, CONN_SIGNATURE_PREPARE_STATEMENT_1),
                new InterceptionMethod(CONN_METHOD_PREPARE_STATEMENT, CONN_SIGNATURE_PREPARE_STATEMENT_2),
                new InterceptionMethod(CONN_METHOD_PREPARE_STATEMENT, CONN_SIGNATURE_PREPARE_STATEMENT_3),
                new InterceptionMethod(CONN_METHOD_PREPARE_STATEMENT, CONN_SIGNATURE_PREPARE_STATEMENT_4),
                new InterceptionMethod(CONN_METHOD_PREPARE_STATEMENT, CONN_SIGNATURE_PREPARE_STATEMENT_5),
                new InterceptionMethod(CONN_METHOD_PREPARE_STATEMENT, CONN_SIGNATURE_PREPARE_STATEMENT_6),
                new InterceptionMethod(CONN_METHOD_PREPARE_CALL, CONN_SIGNATURE_PREPARE_CALL_1),
                new InterceptionMethod(CONN_METHOD_PREPARE_CALL, CONN_SIGNATURE_PREPARE_CALL_2),
                new InterceptionMethod(CONN_METHOD_PREPARE_CALL, CONN_SIGNATURE_PREPARE_CALL_3),

                // setter methods
                new InterceptionMethod("setBoolean", "(IZ)V"), //$NON-NLS-1$ //$NON-NLS-2$
                new InterceptionMethod("setByte", "(IB)V"), //$NON-NLS-1$ //$NON-NLS-2$
                new InterceptionMethod("setShort", "(IS)V"), //$NON-NLS-1$ //$NON-NLS-2$
                new InterceptionMethod("setInt", "(II)V"), //$NON-NLS-1$ //$NON-NLS-2$
                new InterceptionMethod("setLong", "(IJ)V"), //$NON-NLS-1$ //$NON-NLS-2$
                new InterceptionMethod("setFloat", "(IF)V"), //$NON-NLS-1$ //$NON-NLS-2$
                new InterceptionMethod("setDouble", "(ID)V"), //$NON-NLS-1$ //$NON-NLS-2$
                new InterceptionMethod("setBigDecimal", "(ILjava/math/BigDecimal;)V"),
                new InterceptionMethod("setString", "(ILjava/lang/String;)V"),
                new InterceptionMethod("setDate", "(ILjava/sql/Date;)V"),
                new InterceptionMethod("setTime", "(ILjava/sql/Time;)V"),
                new InterceptionMethod("setTimestamp", "(ILjava/sql/Timestamp;)V"),
                new InterceptionMethod("setObject", "(ILjava/lang/Object;)V"),
                new InterceptionMethod("setObject", "(ILjava/lang/Object;I)V"),
                new InterceptionMethod("setObject", "(ILjava/lang/Object;II)V"),
				new InterceptionMethod("setURL", "(ILjava/net/URL;)V"),
				new InterceptionMethod("setRowId", "(ILjava/sql/RowId;)V"),
				new InterceptionMethod("setNString", "(ILjava/lang/String;)V"),
				new InterceptionMethod("setSQLXML", "(ILjava/sql/SQLXML;)V"),
                // with calendar
                new InterceptionMethod("setDate", "(ILjava/sql/Date;Ljava/util/Calendar;)V"),
                new InterceptionMethod("setTime", "(ILjava/sql/Time;Ljava/util/Calendar;)V"),
                new InterceptionMethod("setTimestamp", "(ILjava/sql/Timestamp;Ljava/util/Calendar;)V"),
                new InterceptionMethod(PSTMT_METHOD_SET_NULL, "(II)V"), //$NON-NLS-1$
                new InterceptionMethod(PSTMT_METHOD_SET_NULL, "(IILjava/lang/String;)V"),
                new InterceptionMethod("setAsciiStream", "(ILjava/io/InputStream;)V"),
                new InterceptionMethod("setAsciiStream", "(ILjava/io/InputStream;I)V"),
				new InterceptionMethod("setAsciiStream", "(ILjava/io/InputStream;J)V"),
                new InterceptionMethod("setCharacterStream", "(ILjava/io/Reader;)V"),
                new InterceptionMethod("setCharacterStream", "(ILjava/io/Reader;I)V"),
                new InterceptionMethod("setCharacterStream", "(ILjava/io/Reader;J)V"),
                new InterceptionMethod("setNCharacterStream", "(ILjava/io/Reader;)V"),
                new InterceptionMethod("setNCharacterStream", "(ILjava/io/Reader;J)V"),
                new InterceptionMethod("setUnicodeStream", "(ILjava/io/InputStream;I)V"),
                // setters for named parameters
                new InterceptionMethod("setBoolean", "(Ljava/lang/String;Z)V"), //$NON-NLS-1$ //$NON-NLS-2$
                new InterceptionMethod("setByte", "(Ljava/lang/String;B)V"), //$NON-NLS-1$ //$NON-NLS-2$
                new InterceptionMethod("setShort", "(Ljava/lang/String;S)V"), //$NON-NLS-1$ //$NON-NLS-2$
                new InterceptionMethod("setInt", "(Ljava/lang/String;I)V"), //$NON-NLS-1$ //$NON-NLS-2$
                new InterceptionMethod("setLong", "(Ljava/lang/String;J)V"), //$NON-NLS-1$ //$NON-NLS-2$
                new InterceptionMethod("setFloat", "(Ljava/lang/String;F)V"), //$NON-NLS-1$ //$NON-NLS-2$
                new InterceptionMethod("setDouble", "(Ljava/lang/String;D)V"), //$NON-NLS-1$ //$NON-NLS-2$
                new InterceptionMethod("setBigDecimal", "(Ljava/lang/String;Ljava/math/BigDecimal;)V"),
                new InterceptionMethod("setString", "(Ljava/lang/String;Ljava/lang/String;)V"),
                new InterceptionMethod("setDate", "(Ljava/lang/String;Ljava/sql/Date;)V"),
                new InterceptionMethod("setTime", "(Ljava/lang/String;Ljava/sql/Time;)V"),
                new InterceptionMethod("setTimestamp", "(Ljava/lang/String;Ljava/sql/Timestamp;)V"),
                new InterceptionMethod("setObject", "(Ljava/lang/String;Ljava/lang/Object;)V"),
                new InterceptionMethod("setObject", "(Ljava/lang/String;Ljava/lang/Object;I)V"),
                new InterceptionMethod("setObject", "(Ljava/lang/String;Ljava/lang/Object;II)V"),
				new InterceptionMethod("setURL", "(Ljava/lang/String;Ljava/net/URL;)V"),
				new InterceptionMethod("setRowId", "(Ljava/lang/String;Ljava/sql/RowId;)V"),
				new InterceptionMethod("setNString", "(Ljava/lang/String;Ljava/lang/String;)V"),
				new InterceptionMethod("setSQLXML", "(Ljava/lang/String;Ljava/sql/SQLXML;)V"),
                // with calendar
                new InterceptionMethod("setDate", "(Ljava/lang/String;Ljava/sql/Date;Ljava/util/Calendar;)V"),
                new InterceptionMethod("setTime", "(Ljava/lang/String;Ljava/sql/Time;Ljava/util/Calendar;)V"),
                new InterceptionMethod("setTimestamp", "(Ljava/lang/String;Ljava/sql/Timestamp;Ljava/util/Calendar;)V"),
                new InterceptionMethod(PSTMT_METHOD_SET_NULL, "(Ljava/lang/String;I)V"), //$NON-NLS-1$
                new InterceptionMethod(PSTMT_METHOD_SET_NULL, "(Ljava/lang/String;ILjava/lang/String;)V"),
                new InterceptionMethod("setAsciiStream", "(Ljava/lang/String;Ljava/io/InputStream;)V"),
                new InterceptionMethod("setAsciiStream", "(Ljava/lang/String;Ljava/io/InputStream;I)V"),
                new InterceptionMethod("setAsciiStream", "(Ljava/lang/String;Ljava/io/InputStream;J)V"),
				new InterceptionMethod("setCharacterStream", "(Ljava/lang/String;Ljava/io/Reader;)V"),
                new InterceptionMethod("setCharacterStream", "(Ljava/lang/String;Ljava/io/Reader;I)V"),
				new InterceptionMethod("setCharacterStream", "(Ljava/lang/String;Ljava/io/Reader;J)V"),
				new InterceptionMethod("setNCharacterStream", "(Ljava/lang/String;Ljava/io/Reader;)V"),
				new InterceptionMethod("setNCharacterStream", "(Ljava/lang/String;Ljava/io/Reader;J)V"),
                };

    }

    // remember setting
    public void setConfiguration(AgentProbeConfig config, ProbeState state, boolean first) {
        // Overwrites the static flag on each configuration change, so a value set through
        // setRecordPreparedStatementParameters lasts only until the next configuration call.
        recordPreparedStatementParameters = ((JdbcProbeConfig) config).isPreparedStatementParameters();
    }

    /**
     * Writes the count into result[0] and the mean time per statement into result[1], then resets
     * both counters so every call reports only the interval since the previous one. For example 4
     * statements totalling 1000 give result[1] = 250; with no statements the division is skipped
     * and 0 is reported.
     */
    public void fillTelemetryData(ProbeContext probeContext, int[] result) {
        result[0] = executedStatements;
        if (executedStatements > 0) {
            result[1] = executionTime / executedStatements;
        } else {
            result[1] = 0;
        }
        executedStatements = 0;
        executionTime = 0;
    }


    /**
     * Declares events, payload, telemetry and a control-object view for connections. The three
     * custom type names line up with TYPE_STATEMENT_EXECUTION, TYPE_PREPARED_STATEMENT_EXECUTION
     * and TYPE_BATCH_EXECUTION by index.
     */
    public ProbeMetaData getMetaData() {
        MetaDataImpl metaData = (MetaDataImpl) ProbeMetaData.create("JDBC").payload(true).events(true).telemetry(
                true).controlObjectView(true);
        metaData.openTypeName("Connection opened").closeTypeName("Connection closed");
        metaData.customTypeNames(new String[]{
                "Statement execution",
                "Prepared statement execution",
                "Batch execution",
        });
        metaData.addCustomTelemetry("Executed Statements", Unit.PLAIN, 1.0f, "es", true);
        metaData.addCustomTelemetry("Average Statement Execution Time", Unit.MICROSECONDS, 1.0f, "at", true);
        metaData.addOpenControlObjectTelemetry("Recorded Open Connections", "oc", true);
        return metaData;
    }

    /**
     * Handles connection close, JNDI/Dbcp data source names, prepared statement parameters, statement
     * preparation and the start of statement and batch executions.
     */
    public void interceptionEnter(InterceptorContext context, Object object, Class originClass, String className,
                                  String methodName,
                                  String signature, Object[] args) {
        // Nothing is captured on entry while recording is off, but the exit and exception-exit
        // callbacks still run and must tolerate missing enter-side state.
        if (!context.isRecording()) {
            return;
        }
        try {
            ProbeContextImpl probeContextImpl = (ProbeContextImpl) context;
            // same methods for all APIs
            if (AnnotationHandler.isTargetMethod(
                    methodName, signature, CONN_METHOD_CLOSE, CONN_SIGNATURE_CLOSE)) {
                // A close event is added only when the context assigns it a nonzero control object
                // id. Returning right after the close check keeps a Connection.close() from being
                // tested as any other method.
                if (probeContextImpl.isRecording() && object instanceof Connection) {
                    ProbeEvent event = probeContextImpl.createCloseEvent(object);
                    if (event.getControlObjectId() != 0) {
                        probeContextImpl.addEvent(event);
                    }
                }
                return;
            }

            // Connections from connect and getConnection are only handled on exit, when the
            // returned Connection is available.
            if (METHOD_CONNECT.equals(methodName)
                    || METHOD_GET_CONNECTION.equals(methodName)) {
                return;
            }

            // Every remaining case needs an instance; static calls reach this point with a null
            // object and are ignored.
            if (object == null) {
                return;
            }
            // don't check interface, there may be subclasses with variants
            if (CLASS_INITIAL_CONTEXT.equals(className)
                || CLASS_BASIC_DATA_SOURCE.equals(className)) {
                // Holds the lookup name or URL in a thread-local until interceptionExit of the
                // same call pairs it with the data source.
                if (args != null && args.length > 0 && args[0] instanceof String) {
                    contextString.set(args[0]);
                }
                return;
            }

            // Setter calls are consumed here whether or not a value was recorded, so a setter can
            // never fall through to the execution checks below.
            if (checkSetParameters(probeContextImpl, methodName, object, args)) {
                return;
            }
            // A PreparedStatement is also a Statement, so the prepared check must come first;
            // otherwise its execute() would be tested against the Statement signatures. Statements
            // prepared before interception began have no stored SQL and show as "<unknown>".
            if (isExecutePreparedStatementOrCall(object, methodName, signature)) {
                executeEnter(probeContextImpl, getPreparedSqlString(object), object, TYPE_PREPARED_STATEMENT_EXECUTION);
            } else if (isExecuteStatement(object, methodName, signature)) {
                executeEnter(probeContextImpl, (String) args[0], object, TYPE_STATEMENT_EXECUTION);
            } else if (isConnectionPrepareStatementOrCall(object, methodName, signature)) {
                // Pushed rather than stored in a single slot, so a nested prepareStatement call
                // made inside a wrapper's own prepareStatement pops its own SQL on exit.
                sqlStringStack.push(args[0]);
            } else if (object instanceof Statement) {
                // batch handling for statements and prepared statements
                if (AnnotationHandler.isTargetMethod(methodName, signature,
                        STMT_METHOD_ADD_BATCH, STMT_SIGNATURE_ADD_BATCH)) {
                    // Plain Statement batches keep their SQL joined with "; ", e.g. addBatch("A")
                    // then addBatch("B") gives "A; B", which becomes the event description when
                    // executeBatch exits.
                    BatchEntry batchEntry = getBatchEntry(object);
                    if (batchEntry.sql == null) {
                        batchEntry.sql = (String) args[0];
                    } else {
                        batchEntry.sql += "; " + args[0];
                    }
                } else if (AnnotationHandler.isTargetMethod(methodName, signature,
                        PSTMT_METHOD_ADD_BATCH, PSTMT_SIGNATURE_ADD_BATCH)) {
                    // The parameter map is read without forcing it to exist, so a prepared batch
                    // row with no recorded setters adds no parameter text but still increments the
                    // batch count.
                    SortedMap parameterMap =
                            recordPreparedStatementParameters && probeContextImpl.isRecording()
                                    ? getPreparedParameterMap(object, false) : null;
                    getBatchEntry(object).addPreparedBatch(parameterMap);
                } else if (AnnotationHandler.isTargetMethod(methodName, signature,
                        STMT_METHOD_CLEAR_BATCH, STMT_SIGNATURE_CLEAR_BATCH)) {
                    // Discards the accumulated SQL, count and parameter text so the next
                    // executeBatch does not report cleared rows.
                    statementToBatchEntry.remove(object);
                } else if (AnnotationHandler.isTargetMethod(methodName, signature,
                        STMT_METHOD_EXECUTE_BATCH, STMT_SIGNATURE_EXECUTE_BATCH)) {
                    // the sql is taken from the batch entry on exit
                    executeEnter(probeContextImpl, "", object, TYPE_BATCH_EXECUTION);
                }
            }
        } catch (Throwable t) {
            if (Boolean.getBoolean("zendeno.debugJdbc")) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Appends the parameters as " [key: value; key: value]" to sb, creating sb when it is null.
     * For {1: "42", 2: "<null>"} the result is " [1: 42; 2: <null>]"; a prepared batch calls it
     * once per row on the same buffer, giving " [1: a] [1: b]". A null map leaves sb untouched, or
     * yields the shared empty buffer when sb is also null.
     */
    private static StringBuffer appendPreparedParameterString(SortedMap parameters, StringBuffer sb) {
        if (parameters == null) {
            if (sb == null) {
                return EMPTY_BUFFER;
            } else {
                return sb;
            }
        }

        if (sb == null) {
            sb = new StringBuffer();
        }
        sb.append(" [");
        for (Iterator it = parameters.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            sb.append(entry.getKey()).append(": ").append(entry.getValue());
            if (it.hasNext()) {
                sb.append("; ");
            }
        }
        sb.append("]");
        return sb;
    }

    /**
     * With force=false this never creates a map and may return null; the setter path passes true
     * so the first recorded value creates a TreeMap ordered by PARAMETER_COMPARATOR.
     */
    private SortedMap getPreparedParameterMap(Object object, boolean force) {
        SortedMap parameterMap = (SortedMap) preparedStatementToParameters.get(object);
        if (parameterMap == null && force) {
            parameterMap = new TreeMap(PARAMETER_COMPARATOR);
            preparedStatementToParameters.put(object, parameterMap);
        }
        return parameterMap;
    }

    /**
     * Returns true for every method whose name starts with "set", recorded or not, so callers can
     * stop there. A value is stored only when recording is on, the target is a PreparedStatement
     * and the first of at least two arguments is an Integer index; name-keyed setters are consumed
     * but not stored.
     */
    private boolean checkSetParameters(InterceptorContext context, String methodName, Object object, Object[] args) {
        if (methodName.startsWith(PSTMT_METHOD_PREFIX_SET)) {
            if (recordPreparedStatementParameters
                    && context.isRecording() && object instanceof PreparedStatement && args != null
                    && args.length > 1 && args[0] instanceof Integer) {
                // setNull and null arguments are stored as "<null>" and stream setters as
                // "<stream>", so the probe never reads stream content.
                if (methodName.equals(PSTMT_METHOD_SET_NULL) || args[1] == null) {
                    getPreparedParameterMap(object, true).put(args[0], "<null>");
                } else if (methodName.endsWith("Stream")) {  // setXXXStream
                    getPreparedParameterMap(object, true).put(args[0], "<stream>");
                } else {
                    String valueString;
                    // The value's own toString may throw, and a placeholder keeps that failure out
                    // of the application's setter call.
                    try {
                        valueString = args[1].toString();
                    } catch (Throwable t) {
                        valueString = "<exception in toString>";
                    }
                    getPreparedParameterMap(object, true).put(args[0], valueString);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns true for every connect and getConnection call so interceptionExit stops there even
     * when nothing was registered. A Driver connection gets its open event immediately, while a
     * DataSource connection is registered with a deferred event.
     */
    private boolean checkConnectionExit(String methodName, Object object, Object result) {
        // connections from a driver get an open event right away
        if (methodName.equals(METHOD_CONNECT) && object instanceof Driver) {
            registerConnection(result, true);
            return true;
        } else if (METHOD_GET_CONNECTION.equals(methodName)) {
            // getConnection on other classes, such as DriverManager, is ignored
            if (object instanceof DataSource) {
                registerConnection(result, false);
            }
            return true;
        }
        return false;
    }

    /**
     * The URL is read from connection metadata and stays null if that fails. The
     * getOpenEventDescription check keeps a connection that already has an open event, such as one
     * returned again by a pool, from being opened twice.
     */
    private void registerConnection(Object result, boolean createEvent) {
        if (result instanceof Connection && contextImpl.isRecording()) {
            String url = null;
            try {
                url = ((Connection) result).getMetaData().getURL();
            } catch (Throwable t) {
                // ignore
            }
            if (contextImpl.getOpenEventDescription(result) == null) {
                if (createEvent) {
                    ProbeEvent event = contextImpl.createOpenEvent(url, result);
                    contextImpl.addEvent(event);
                } else {
                    ProbeEvent event = contextImpl.createPossibleOpenEvent(url);
                    connectionToOpenEvent.put(result, event);
                }
            }
        }
    }

    /**
     * Exit-side counterpart of interceptionEnter: it registers connections, binds data source
     * names, binds prepared SQL to returned statements and completes executions started by
     * executeEnter.
     */
    public void interceptionExit(InterceptorContext context, Object object, Class originClass, String className,
                                 String methodName, String signature, Object result) {
        try {
            // Close is fully handled on entry, so its exit needs no work.
            if (AnnotationHandler.isTargetMethod(methodName, signature, CONN_METHOD_CLOSE, CONN_SIGNATURE_CLOSE)) {
                return;
            }
            // Runs before the null-object check because registration depends only on the returned
            // connection.
            if (checkConnectionExit(methodName, object, result)) {
                return;
            }
            if (object == null) {
                return;
            }
            // The thread-local is cleared whether or not a DataSource came back, so a stale name
            // cannot be attached to a later lookup or setUrl on the same thread.
            if (CLASS_INITIAL_CONTEXT.equals(className)) {
                Object contextStringValue = contextString.get();
                if (result instanceof DataSource && contextStringValue instanceof String) {
                    dataSourceToString.put(result, contextStringValue);
                }
                contextString.set(null);
                return;
            } else if (CLASS_BASIC_DATA_SOURCE.equals(className)) {
                Object contextStringValue = contextString.get();
                if (contextStringValue instanceof String) {
                    dataSourceToString.put(object, contextStringValue);
                }
                contextString.set(null);
                return;
            }
            // Setters are consumed on entry; stopping here keeps them from reaching the execution
            // checks.
            if (methodName.startsWith(PSTMT_METHOD_PREFIX_SET)) {
                return;
            }
            try {
                if (isExecutePreparedStatementOrCall(object, methodName, signature)) {
                    executeExit(context, object, TYPE_PREPARED_STATEMENT_EXECUTION);
                } else if (isExecuteStatement(object, methodName, signature)) {
                    executeExit(context, object, TYPE_STATEMENT_EXECUTION);
                } else if (object instanceof Statement &&
                        AnnotationHandler.isTargetMethod(methodName, signature,
                                STMT_METHOD_EXECUTE_BATCH, STMT_SIGNATURE_EXECUTE_BATCH)) {
                    executeExit(context, object, TYPE_BATCH_EXECUTION);
                } else if (isConnectionPrepareStatementOrCall(object, methodName, signature)) {
                    // Pops the SQL pushed on entry of the same prepare call and keys it by the
                    // returned statement, which is how a later executeQuery() on that statement
                    // learns its SQL.
                    String sqlString = (String) sqlStringStack.pop();
                    preparedStatementToString.put(result, sqlString);
                }
            } catch (ArrayIndexOutOfBoundsException ex) {
                //account for interceptor exceptions
            }
        } catch (Throwable t) {
            if (Boolean.getBoolean("zendeno.debugJdbc")) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Failed calls only unwind state: no execution event or payload is produced, but the nesting
     * counter must still fall so that later executions on this thread start at depth zero.
     */
    public void interceptionExceptionExit(InterceptorContext context, Object object, Class originClass, String className, String methodName, String signature, Throwable e) {
        try {
            if (AnnotationHandler.isTargetMethod(methodName, signature, CONN_METHOD_CLOSE, CONN_SIGNATURE_CLOSE)) {
                return;
            }
            if (METHOD_CONNECT.equals(methodName) || methodName.equals(METHOD_GET_CONNECTION)) {
                return;
            }
            if (object == null) {
                return;
            }
            if (methodName.startsWith(PSTMT_METHOD_PREFIX_SET)) {
                return;
            }
            try {
                // A failed executeBatch drops its pending batch so the rows are not reported with
                // the next batch on that statement.
                boolean batch = AnnotationHandler.isTargetMethod(methodName, signature,
                        STMT_METHOD_EXECUTE_BATCH, STMT_SIGNATURE_EXECUTE_BATCH);
                if (batch) {
                    statementToBatchEntry.remove(object);
                }
                if (isExecutePreparedStatementOrCall(object, methodName, signature) ||
                        isExecuteStatement(object, methodName, signature) || batch && object instanceof Statement) {
                    // Steps the nesting depth down as executeExit would, clearing the query info
                    // once the outermost execution has ended, and marks the statement's connection
                    // inactive.
                    getQueryState().exit();
                    if (object instanceof Statement) {
                        try {
                            ((ProbeContextImpl) context).setInactive(((Statement) object).getConnection());
                        } catch (Throwable t) {
                            // ignore
                        }
                    }
                }
            } catch (ArrayIndexOutOfBoundsException ex) {
                //account for interceptor exceptions
            }
        } catch (Throwable t) {
            if (Boolean.getBoolean("zendeno.debugJdbc")) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Only the outermost execution on a thread (depth 0) creates the QueryInfo. Depth is raised
     * even when recording is off, so the matching exit sees a consistent count. Example: an outer
     * prepared execute that calls an inner execute raises the depth 0→1→2, and only the outer exit
     * at depth 1 records.
     */
    private void executeEnter(InterceptorContext context, String sql, Object object, int type) {
        QueryState queryState = getQueryState();
        if (context.isRecording()) {
            // The QueryInfo starts with a count of 1; batch executions replace the description and
            // count on exit.
            if (queryState.stackSize == 0) {
                queryState.queryInfo = new QueryInfo(sql, 1);
                AnnotationHandler.fillAnnotationInfo(queryState.queryInfo, true);
            } else if (type == TYPE_PREPARED_STATEMENT_EXECUTION && !UNKNOWN.equals(sql)
                    && queryState.queryInfo != null && UNKNOWN.equals(queryState.queryInfo.getDescription())) {
                // use the sql of a nested prepared statement execution if the outer one is unknown
                queryState.queryInfo.setDescription(sql);
            }

            // The connection is kept in QueryState so executeExit can attach the event to it
            // without calling getConnection again; a failure here leaves it null, and exit then
            // tries again.
            if (object instanceof Statement) {
                try {
                    Connection connection = ((Statement) object).getConnection();
                    queryState.connection = connection;
                    context.startCustomState(connection, type);
                } catch (Throwable t) {
                    // ignore
                }
            }
        }
        // Incremented outside the recording check so enter and exit stay paired even if recording
        // switches on or off between them.
        queryState.stackSize++;
    }

    private QueryState getQueryState() {
        return (QueryState) queryState.get();
    }

    /**
     * Records only when this is the outermost execution (depth 1) with a QueryInfo; inner
     * executions and those entered while not recording take the else branch and just mark the
     * connection inactive. In both cases queryState.exit() lowers the depth afterwards.
     */
    private void executeExit(InterceptorContext context, Object object, int type) {
        ProbeContextImpl probeContextImpl = (ProbeContextImpl) context;
        QueryState queryState = getQueryState();
        QueryInfo queryInfo = queryState.queryInfo;
        // calculateTime runs before the recording check, so telemetry and payload still receive a
        // time when event recording is off.
        if (queryInfo != null && queryState.stackSize == 1) {
            queryInfo.calculateTime();
            if (probeContextImpl.isRecording()) {
                Connection connection = queryState.connection;
                if (connection == null) {
                    try {
                        connection = ((Statement) object).getConnection();
                    } catch (Throwable t) {
                        // ignore
                    }
                }
                BatchEntry batchEntry = null;
                // For batches the description comes from the batch entry: the joined SQL of
                // Statement batches, or the prepared SQL when the entry has no SQL because
                // addBatch() without arguments was used.
                if (type == TYPE_BATCH_EXECUTION) {
                    batchEntry = (BatchEntry) statementToBatchEntry.remove(object);
                    if (batchEntry != null) {
                        if (batchEntry.sql == null) {
                            // prepared statement batch
                            queryInfo.setDescription(getPreparedSqlString(object));
                        } else {
                            queryInfo.setDescription(batchEntry.sql);
                        }
                        queryInfo.setCount(batchEntry.count);
                    }
                }
                // a pending open event of a data source connection is sent before its first statement event
                LinkedDurationEvent openEvent = (LinkedDurationEvent) connectionToOpenEvent.remove(connection);
                if (openEvent != null) {
                    openEvent.setControlObjectInfo(
                            probeContextImpl.getControlObjectInfo(connection, true, false));
                    probeContextImpl.addEvent(openEvent);
                }
                ProbeEvent probeEvent = probeContextImpl.createCustomEvent(queryInfo, type, connection);
                // Parameter text is appended only to the event description, never to the payload
                // QueryInfo. Batch events use the text gathered per row, and single executions use
                // the current setter values of the statement.
                if (recordPreparedStatementParameters) {
                    if (batchEntry != null) {
                        if (batchEntry.parameterText != null) {
                            ((LinkedDurationEvent) probeEvent).description(queryInfo.getDescription()
                                    + batchEntry.parameterText);
                        }
                    } else {
                        ((LinkedDurationEvent) probeEvent).description(queryInfo.getDescription() +
                                appendPreparedParameterString(
                                        getPreparedParameterMap(object, false), null));
                    }
                }
                probeContextImpl.addEvent(probeEvent, queryInfo.getCount());
            }
            // Telemetry is updated for every outermost execution, recorded or not; the batch count
            // adds one to executedStatements per batch row.
            executionTime += (int) queryInfo.getTime(4);
            PersistenceProbe.getInstance().addSecondaryPayload(queryInfo, type);
            probeContextImpl.addPayloadInfo(queryInfo);
            executedStatements += queryInfo.getCount();
        } else {
            // Non-outermost exit: only the connection's active state is reset, and the outer
            // execution still produces the event.
            try {
                probeContextImpl.setInactive(((Statement) object).getConnection());
            } catch (Throwable t) {
                // ignore
            }
        }
        // Must run on every path so the nesting depth returns to zero and the query info and
        // connection are released after the outermost exit.
        queryState.exit();
    }


    /**
     * Accepts executeQuery(String) and the four String-taking forms of executeUpdate and execute;
     * the no-argument forms used by prepared statements fall to isExecutePreparedStatementOrCall
     * instead.
     */
    private boolean isExecuteStatement(Object object, String methodName, String signature) {
        return object instanceof Statement &&
                (AnnotationHandler.isTargetMethod(methodName, signature,
                        STMT_METHOD_EXECUTE_QUERY, STMT_SIGNATURE_EXECUTE_QUERY)
                        || STMT_METHOD_EXECUTE_UPDATE.equals(methodName) &&
                        (STMT_SIGNATURE_EXECUTE_UPDATE_1.equals(signature)
                                || STMT_SIGNATURE_EXECUTE_UPDATE_2.equals(signature)
                                || STMT_SIGNATURE_EXECUTE_UPDATE_3.equals(signature)
                                || STMT_SIGNATURE_EXECUTE_UPDATE_4.equals(signature))
                        || STMT_METHOD_EXECUTE.equals(methodName) &&
                        (STMT_SIGNATURE_EXECUTE_1.equals(signature)
                                || STMT_SIGNATURE_EXECUTE_2.equals(signature)
                                || STMT_SIGNATURE_EXECUTE_3.equals(signature)
                                || STMT_SIGNATURE_EXECUTE_4.equals(signature)));

    }

    /**
     * Matches only the no-argument executeQuery, executeUpdate and execute, whose SQL comes from
     * preparedStatementToString rather than from an argument.
     */
    private boolean isExecutePreparedStatementOrCall(Object object, String methodName, String signature) {
        return object instanceof PreparedStatement &&
                (AnnotationHandler.isTargetMethod(methodName, signature,
                        PSTMT_METHOD_EXECUTE_QUERY, PSTMT_SIGNATURE_EXECUTE_QUERY)
                        || AnnotationHandler.isTargetMethod(methodName, signature,
                        PSTMT_METHOD_EXECUTE_UPDATE, PSTMT_SIGNATURE_EXECUTE_UPDATE)
                        || AnnotationHandler.isTargetMethod(methodName, signature,
                        PSTMT_METHOD_EXECUTE, PSTMT_SIGNATURE_EXECUTE));
    }

    /**
     * Matches the six prepareStatement and three prepareCall descriptors listed in
     * getInterceptionMethods; other overloads neither push nor pop the SQL stack.
     */
    private boolean isConnectionPrepareStatementOrCall(Object object, String methodName, String signature) {
        if (object instanceof Connection) {
            if (CONN_METHOD_PREPARE_STATEMENT.equals(methodName)) {
                return CONN_SIGNATURE_PREPARE_STATEMENT_1.equals(signature) ||
                        CONN_SIGNATURE_PREPARE_STATEMENT_2.equals(signature) ||
                        CONN_SIGNATURE_PREPARE_STATEMENT_3.equals(signature) ||
                        CONN_SIGNATURE_PREPARE_STATEMENT_4.equals(signature) ||
                        CONN_SIGNATURE_PREPARE_STATEMENT_5.equals(signature) ||
                        CONN_SIGNATURE_PREPARE_STATEMENT_6.equals(signature);
            } else if (CONN_METHOD_PREPARE_CALL.equals(methodName)) {
                return CONN_SIGNATURE_PREPARE_CALL_1.equals(signature) ||
                        CONN_SIGNATURE_PREPARE_CALL_2.equals(signature) ||
                        CONN_SIGNATURE_PREPARE_CALL_3.equals(signature);
            }
        }
        return false;
    }

    /**
     * Creates and stores the entry on first use, so successive addBatch calls on one statement all
     * add to the same entry.
     */
    private BatchEntry getBatchEntry(Object object) {
        BatchEntry batchEntry = (BatchEntry) statementToBatchEntry.get(object);
        if (batchEntry == null) {
            batchEntry = new BatchEntry();
            statementToBatchEntry.put(object, batchEntry);
        }
        return batchEntry;
    }

    /**
     * Falls back to "<unknown>" for statements whose prepare call was not intercepted;
     * executeEnter later replaces that text with the SQL of a nested prepared execution if one is
     * known.
     */
    private String getPreparedSqlString(Object object) {
        String query = (String) preparedStatementToString.get(object);
        if (query == null) {
            query = UNKNOWN;
        }
        return query;
    }

    /**
     * Per-thread nesting record: stackSize is the current depth of intercepted executions, and
     * queryInfo and connection belong to the outermost one.
     */
    private static class QueryState {
        QueryInfo queryInfo;
        Connection connection;
        int stackSize;

        /**
         * The check keeps the depth from going below zero when an exit arrives without a matching
         * enter, and the fields are cleared only once the depth reaches zero.
         */
        private void exit() {
            if (stackSize > 0) {
                stackSize--;
            }
            if (stackSize == 0) {
                queryInfo = null;
                connection = null;
            }
        }
    }

    /**
     * Payload entry for one outermost execution: the description is the SQL and count is the
     * number of statements it stands for, 1 except for batches.
     */
    private static class QueryInfo extends BasePayloadInfo {
        public QueryInfo(String description) {
            super(description);
        }

        public QueryInfo(String description, int count) {
            this(description);
            this.count = count;
        }

        public int getType() {
            return -1;
        }

        public void setCount(int count) {
            this.count = count;
        }
    }

    /**
     * Accumulates one pending batch: sql stays null for prepared batches, count is incremented
     * only by addPreparedBatch, and parameterText collects the bracketed parameters of each row in
     * order.
     */
    private static class BatchEntry {
        StringBuffer parameterText;
        int count;
        String sql;

        /**
         * Rows with no recorded parameters still raise the count but add no text.
         */
        public void addPreparedBatch(SortedMap parameterMap) {
            count++;
            if (parameterMap != null && parameterMap.size() > 0) {
                if (parameterText == null) {
                    parameterText = new StringBuffer();
                }
                JdbcProbe.appendPreparedParameterString(parameterMap, parameterText);
            }
        }
    }

    /**
     * Description for an object whose creation was not recorded: the connection URL when metadata
     * can be read, else the object's toString, else a fixed placeholder.
     */
    public String getUnrecordedCreationText(Object object) {
        if (object instanceof Connection) {
            try {
                return ((Connection) object).getMetaData().getURL();
            } catch (Throwable t) {
                // ignore
            }
        }
        if (object != null) {
            try {
                return object.toString();
            } catch (Throwable t) {
                // ignore
            }
        }
        return "<no connection info available>";
    }

}
