/*
 * Times naming and directory operations (lookup, bind, list, attribute, schema and search calls)
 * on javax.naming.Context objects and reports each as a "Query" payload entry, event and count.
 * Entry pushes a QueryInfo whose description is built from the name and, for searches, the filter
 * argument. A normal exit pops it and reports it only when the per-thread stack is then empty. An
 * exception exit pops and discards it. When javax.naming cannot be loaded, isContext makes every
 * callback a no-op.
 */
package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.AbstractInterceptorProbe;
import com.zendeno.agent.probe.AnnotationHandler;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;
import com.zendeno.api.agent.probe.ProbeMetaData;
import com.zendeno.api.agent.probe.ThreadLocalStack;

import javax.naming.Context;

public class JndiProbe extends AbstractInterceptorProbe {
    /**
     * Per-thread nesting stack. When one context call makes another, for example a federated
     * lookup, only the outermost call is reported.
     */
    private ThreadLocalStack queryInfoStack = new ThreadLocalStack();

    private static final int TYPE_QUERY = 0;

    public InterceptionMethod[] getInterceptionMethods() {
        // Each operation is listed in both its Name and its String overload. The directory forms
        // use the Attributes, ModificationItem and SearchControls parameter types.
        return new InterceptionMethod[] {
                new InterceptionMethod("lookup", "(Ljavax/naming/Name;)Ljava/lang/Object;"),
                new InterceptionMethod("lookup", "(Ljava/lang/String;)Ljava/lang/Object;"),
                new InterceptionMethod("lookupLink", "(Ljavax/naming/Name;)Ljava/lang/Object;"),
                new InterceptionMethod("lookupLink", "(Ljava/lang/String;)Ljava/lang/Object;"),
                new InterceptionMethod("bind", "(Ljavax/naming/Name;Ljava/lang/Object;)V"),
                new InterceptionMethod("bind", "(Ljava/lang/String;Ljava/lang/Object;)V"),
                new InterceptionMethod("rebind", "(Ljavax/naming/Name;Ljava/lang/Object;)V"),
                new InterceptionMethod("rebind", "(Ljava/lang/String;Ljava/lang/Object;)V"),
                new InterceptionMethod("unbind", "(Ljavax/naming/Name;)V"),
                new InterceptionMethod("unbind", "(Ljava/lang/String;)V"),
                new InterceptionMethod("rename", "(Ljavax/naming/Name;Ljavax/naming/Name;)V"),
                new InterceptionMethod("rename", "(Ljava/lang/String;Ljava/lang/String;)V"),
                new InterceptionMethod("list", "(Ljavax/naming/Name;)Ljavax/naming/NamingEnumeration;"),
                new InterceptionMethod("list", "(Ljava/lang/String;)Ljavax/naming/NamingEnumeration;"),
                new InterceptionMethod("listBindings", "(Ljavax/naming/Name;)Ljavax/naming/NamingEnumeration;"),
                new InterceptionMethod("listBindings", "(Ljava/lang/String;)Ljavax/naming/NamingEnumeration;"),
                new InterceptionMethod("destroySubcontext", "(Ljavax/naming/Name;)V"),
                new InterceptionMethod("destroySubcontext", "(Ljava/lang/String;)V"),
                new InterceptionMethod("createSubcontext", "(Ljavax/naming/Name;)Ljavax/naming/Context;"),
                new InterceptionMethod("createSubcontext", "(Ljava/lang/String;)Ljavax/naming/Context;"),
                new InterceptionMethod("getAttributes", "(Ljavax/naming/Name;)Ljavax/naming/directory/Attributes;"),
                new InterceptionMethod("getAttributes", "(Ljava/lang/String;)Ljavax/naming/directory/Attributes;"),
                new InterceptionMethod("getAttributes",
                        "(Ljavax/naming/Name;[Ljava/lang/String;)Ljavax/naming/directory/Attributes;"),
                new InterceptionMethod("getAttributes",
                        "(Ljava/lang/String;[Ljava/lang/String;)Ljavax/naming/directory/Attributes;"),
                new InterceptionMethod("modifyAttributes", "(Ljavax/naming/Name;ILjavax/naming/directory/Attributes;)V"),
                new InterceptionMethod("modifyAttributes", "(Ljava/lang/String;ILjavax/naming/directory/Attributes;)V"),
                new InterceptionMethod("modifyAttributes",
                        "(Ljavax/naming/Name;[Ljavax/naming/directory/ModificationItem;)V"),
                new InterceptionMethod("modifyAttributes",
                        "(Ljava/lang/String;[Ljavax/naming/directory/ModificationItem;)V"),
                new InterceptionMethod("bind", "(Ljavax/naming/Name;Ljava/lang/Object;Ljavax/naming/directory/Attributes;)V"),
                new InterceptionMethod("bind",
                        "(Ljava/lang/String;Ljava/lang/Object;Ljavax/naming/directory/Attributes;)V"),
                new InterceptionMethod("rebind",
                        "(Ljavax/naming/Name;Ljava/lang/Object;Ljavax/naming/directory/Attributes;)V"),
                new InterceptionMethod("rebind",
                        "(Ljava/lang/String;Ljava/lang/Object;Ljavax/naming/directory/Attributes;)V"),
                new InterceptionMethod("createSubcontext",
                        "(Ljavax/naming/Name;Ljavax/naming/directory/Attributes;)Ljavax/naming/directory/DirContext;"),
                new InterceptionMethod("createSubcontext",
                        "(Ljava/lang/String;Ljavax/naming/directory/Attributes;)Ljavax/naming/directory/DirContext;"),
                new InterceptionMethod("getSchema", "(Ljavax/naming/Name;)Ljavax/naming/directory/DirContext;"),
                new InterceptionMethod("getSchema", "(Ljava/lang/String;)Ljavax/naming/directory/DirContext;"),
                new InterceptionMethod("getSchemaClassDefinition", "(Ljavax/naming/Name;)Ljavax/naming/directory/DirContext;"),
                new InterceptionMethod("getSchemaClassDefinition", "(Ljava/lang/String;)Ljavax/naming/directory/DirContext;"),
                new InterceptionMethod("search",
                        "(Ljavax/naming/Name;Ljavax/naming/directory/Attributes;[Ljava/lang/String;)"
                                + "Ljavax/naming/NamingEnumeration;"),
                new InterceptionMethod("search",
                        "(Ljava/lang/String;Ljavax/naming/directory/Attributes;[Ljava/lang/String;)"
                                + "Ljavax/naming/NamingEnumeration;"),
                new InterceptionMethod("search", "(Ljavax/naming/Name;Ljavax/naming/directory/Attributes;)"
                        + "Ljavax/naming/NamingEnumeration;"),
                new InterceptionMethod("search", "(Ljava/lang/String;Ljavax/naming/directory/Attributes;)"
                        + "Ljavax/naming/NamingEnumeration;"),
                new InterceptionMethod("search", "(Ljavax/naming/Name;Ljava/lang/String;Ljavax/naming/directory/SearchControls;)" 
                        + "Ljavax/naming/NamingEnumeration;"),
                new InterceptionMethod("search", "(Ljava/lang/String;Ljava/lang/String;Ljavax/naming/directory/SearchControls;)" 
                        + "Ljavax/naming/NamingEnumeration;"),
                new InterceptionMethod("search", "(Ljavax/naming/Name;Ljava/lang/String;[Ljava/lang/Object;Ljavax/naming/directory/SearchControls;)" 
                        + "Ljavax/naming/NamingEnumeration;"),
                new InterceptionMethod("search", "(Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;Ljavax/naming/directory/SearchControls;)" 
                        + "Ljavax/naming/NamingEnumeration;") 
        };
    }

    public ProbeMetaData getMetaData() {
        MetaDataImpl metaData = (MetaDataImpl) ProbeMetaData.create("JNDI").
                payload(true).
                events(true).
                telemetry(true);
        // A single type index, 0, so all operations fall under one "Queries" count.
        metaData.addCountTelemetry("Queries", new int[] { TYPE_QUERY }, "qu", true);
        metaData.customTypeNames(new String[] { "Query" });
        return metaData;
    }

    public void interceptionEnter(InterceptorContext context, Object target, Class targetClass, String owner,
            String methodName, String descriptor, Object[] args) {
        if (!context.isRecording()) {
            return;
        }
        if (target == null) {
            return;
        }
        // Only the target's type is checked here; which method names arrive is decided by the list
        // from getInterceptionMethods.
        if (isContext(target)) {
            String description = getDescription(methodName, args);
            QueryInfo queryInfo = new QueryInfo(description);
            AnnotationHandler.fillAnnotationInfo(queryInfo, true);
            queryInfoStack.push(queryInfo);
        }
    }

    public void interceptionExit(InterceptorContext context, Object target, Class targetClass, String owner,
            String methodName, String descriptor, Object result) {
        if (target == null) {
            return;
        }
        // Exit does not check isRecording, so an entry pushed while recording is popped even if
        // recording has since stopped. An exit with an empty stack is ignored.
        if (isContext(target) && !queryInfoStack.isEmpty()) {
            QueryInfo queryInfo = (QueryInfo) queryInfoStack.pop();
            // Inner calls are popped without being reported; only the call that empties the stack
            // is timed and sent.
            if (queryInfo != null && queryInfoStack.isEmpty()) {
                queryInfo.calculateTime();
                context.addPayloadInfo(queryInfo);
                context.addEvent(context.createCustomEvent(queryInfo, TYPE_QUERY, null));
            }
        }
    }

    public void interceptionExceptionExit(InterceptorContext context, Object target, Class targetClass, String owner,
            String methodName, String descriptor, Throwable exception) {
        if (target == null) {
            return;
        }
        if (isContext(target) && !queryInfoStack.isEmpty()) {
            // Failed calls are dropped without an event but still popped to keep the stack
            // balanced.
            queryInfoStack.pop();
        }
    }
    
    private boolean isContext(Object object) {
        try {
            return object instanceof Context;
        } catch (NoClassDefFoundError e) {
            // javax.naming is not available
            return false;
        }
    }

    private String getDescription(String methodName, Object[] args) {
        // Every intercepted search overload takes the name first and a second argument. That
        // argument is either a filter String or an Attributes object; for Attributes, its toString
        // follows [FILTER]. For example, search("ou=a", "(x=1)", controls) gives "[NAME] ou=a
        // [FILTER](x=1)".
        if (methodName.startsWith("search")) {
            return "[NAME] " + replaceNull(args[0]) + " [FILTER]" + replaceNull(args[1]);
        } else {
            // Every listed descriptor has at least one parameter, so args[0] exists. For rename
            // only the first name is shown, and for bind only the name, not the bound object. For
            // example, lookup("jdbc/ds") gives "[NAME] jdbc/ds".
            return "[NAME] " + replaceNull(args[0]);
        }
    }
    
    private String replaceNull(Object parameter) {
        // Null arguments become "<null>" instead of the text "null" or an exception.
        return parameter == null ? "<null>" : parameter.toString();
    }

    /**
     * Payload record for one naming call. Its description is fixed at entry, since exit adds
     * nothing to it.
     */
    private static class QueryInfo extends BasePayloadInfo {

        public QueryInfo(String description) {
            super(description);
        }

        public int getType() {
            return -3;
        }
    }
}
