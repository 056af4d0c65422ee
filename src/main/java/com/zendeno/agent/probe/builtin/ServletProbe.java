/*
 * Records one payload and one "Impression" event for each outermost servlet, JSP or filter call on
 * a thread, and can split the call tree under a "URL: ..." annotation entry. interceptionEnter
 * reads the request URI and query string by reflection. It builds a display URI according to the
 * configured resolution and, on the outermost entry only, stores the request state in a per-thread
 * UrlState. exit undoes the depth; when it reaches zero, it closes the annotation entry, times the
 * payload and emits the event. The splitting, full-query and retained-parameter settings are
 * static, so setConfiguration on any instance changes them for all instances.
 */
package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.Agent;
import com.zendeno.agent.probe.AbstractInterceptorProbe;
import com.zendeno.agent.probe.AgentProbeConfig;
import com.zendeno.agent.probe.AnnotationHandler;
import com.zendeno.agent.probe.ProbeContextImpl;
import com.zendeno.agent.probe.ProbeState;
import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.util.Script;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;
import com.zendeno.api.agent.probe.ProbeMetaData;
import com.zendeno.api.agent.probe.ThreadLocalStack;

import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Records requests handled by servlets, JSPs and filters and optionally
 * splits the call tree by request URL.
 */
public class ServletProbe extends AbstractInterceptorProbe {
    /**
     * JVM method descriptors; each name/descriptor pair is one of the three entry points listed in
     * getInterceptionMethods.
     */
    public static final String METHOD_DO_FILTER = "doFilter";
    public static final String SIGNATURE_DO_FILTER =
            "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;Ljavax/servlet/FilterChain;)V";
    public static final String SERVLET_METHOD_SERVICE = "service";
    public static final String SERVLET_SIGNATURE_SERVICE =
            "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V";
    public static final String JSP_METHOD_JSPSERVICE = "_jspService";
    public static final String JSP_SIGNATURE_JSPSERVICE = "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V";

    /**
     * Calls to these two names only store a status code on entry and are skipped on exit, so they
     * never move the depth.
     */
    private static final String SEND_ERROR = "sendError";
    private static final String SET_STATUS = "setStatus";

    private static final int SC_OK = 200;

    /**
     * One of the ServletProbeConfig RESOLUTION_ constants; it decides whether the display URI is
     * the bare path, the path plus retained parameters, or a script result.
     */
    private int resolution;
    private Script requestResolverScript;

    /**
     * Prefixes that each end in '=' (see setRetainedParameters(String)); an empty array means no
     * parameters are kept.
     */
    private static String[] retainedParameters = new String[0];

    /**
     * Per-thread request state. Its depth makes nested
     * dispatches (e.g. RequestDispatcher) transparent.
     */
    private ThreadLocal urlState = new ThreadLocal() {
        protected Object initialValue() {
            return new UrlState();
        }
    };

    /**
     * Tracks JSP nesting so that only the outermost JSP registers its display name.
     */
    private ThreadLocalStack jspStack = new ThreadLocalStack();

    /**
     * Static, so the values written by setConfiguration or setUrlSplittingEnabled apply to every
     * ServletProbe instance at once.
     */
    private static boolean urlSplittingEnabled = false;
    private static boolean fullQueryForEvents = false;

    /**
     * The only custom event type this probe creates; the Page Impressions telemetry counts it.
     */
    private static final int TYPE_COMPLETED = 0;


    public InterceptionMethod[] getInterceptionMethods() {
        return new InterceptionMethod[] {
                new InterceptionMethod(SERVLET_METHOD_SERVICE, SERVLET_SIGNATURE_SERVICE),
                new InterceptionMethod(JSP_METHOD_JSPSERVICE, JSP_SIGNATURE_JSPSERVICE),
                new InterceptionMethod(METHOD_DO_FILTER, SIGNATURE_DO_FILTER)
        };
    }

    public ProbeMetaData getMetaData() {
        MetaDataImpl metaData = (MetaDataImpl) ProbeMetaData.create("Servlet/JSP").
                payload(true).events(true).telemetry(true);
        metaData.addCountTelemetry("Page Impressions", new int[] { TYPE_COMPLETED }, "pi", true);
        metaData.customTypeNames(new String[] { "Impression" });
        return metaData;
    }

    public int getInstrumentationType() {
        return 2;
    }

    /**
     * Handles entry into service, _jspService, doFilter as well as sendError and setStatus.
     */
    public void interceptionEnter(InterceptorContext context, Object thisObj, Class declaringClass, String className, String methodName, String methodDescription, Object[] parms) {
        // Calls without a receiver are ignored, because the component type is looked up from
        // thisObj's class.
        if (thisObj == null) return;

        // Remember the status code of the current request.
        if (methodName.equals(SEND_ERROR) || methodName.equals(SET_STATUS)) {
            if (context.isRecording()) {
                UrlState state = (UrlState) urlState.get();
                if (state.depth > 0 && state.requestInfo != null) {
                    // parms[0] is the boxed int status argument; it is kept only inside an
                    // outermost request that is being recorded.
                    state.statusCode = ((Integer) parms[0]).intValue();
                }
            }
            return;
        }

        int componentType = Agent.getComponentType(thisObj.getClass());

        // servlet, JSP or filter
        if (componentType == 1 ||
                componentType == 2 ||
                    componentType == 5) {
            try {
                // The URI is needed only for splitting or recording; otherwise only the JSP stack
                // below is maintained.
                if (urlSplittingEnabled || context.isRecording()) {
                    String uri = null;
                    String queryString = null;
                    String extractedUri = null;

                    try {
                        final Object servletRequest = parms[0];
                        final Method[] methods = new Method[2];
                        // The request class comes from the container, so its methods are looked up
                        // at run time; setAccessible lets invoke work even when that class is not
                        // public, and doPrivileged runs the check with the agent's permissions.
                        AccessController.doPrivileged(new PrivilegedExceptionAction() {
                            public Object run() throws NoSuchMethodException {
                                methods[0] = servletRequest.getClass().getMethod("getRequestURI", CLASSES_NO_PARAMETERS);
                                methods[0].setAccessible(true);
                                methods[1] = servletRequest.getClass().getMethod("getQueryString", CLASSES_NO_PARAMETERS);
                                methods[1].setAccessible(true);
                                return null;
                            }
                        });
                        uri = (String) methods[0].invoke(servletRequest, OBJECTS_NO_PARAMETERS);
                        queryString = (String) methods[1].invoke(servletRequest, OBJECTS_NO_PARAMETERS);
                        // With RESOLUTION_SCRIPT the script gets (uri, queryString) and its result
                        // is the display URI; if it throws, this falls back to the same form used
                        // for the other resolutions.
                        if (requestResolverScript != null && resolution == ServletProbeConfig.RESOLUTION_SCRIPT) {
                            try {
                                extractedUri = (String) requestResolverScript.evaluate(new Object[]{uri, queryString});
                            } catch (Throwable t) {
                                extractedUri = uri + getRetainedParameters(queryString);
                            }
                        } else {
                            extractedUri = uri + getRetainedParameters(queryString);
                        }
                    } catch (Throwable ignored) {
                    }

                    UrlState state = (UrlState) urlState.get();
                    // Depth is raised before the check, so only the outermost entry (depth 1)
                    // captures the request; nested forwards or filter chains see depth 2 or more
                    // and add nothing.
                    state.depth++;
                    if (state.depth == 1 && uri != null) {
                    	state.fullRequest = uri + getQueryString(queryString);
                        if (context.isRecording()) {
                            state.requestInfo = new RequestInfo(extractedUri != null ? extractedUri : uri);
                            AnnotationHandler.fillAnnotationInfo(state.requestInfo, true);
                        }
                        if (extractedUri != null && urlSplittingEnabled) {
                            String methodName2 = "URL: " + extractedUri;
                            // Opens a synthetic method named after the display URI, so the call
                            // tree below is grouped per URL; the id is closed in exit when depth
                            // returns to 0.
                            state.methodId = AnnotationHandler.enterAnnotationMethod(methodName2);
                        }
                    }
                }
                if (componentType == 2) {
                    // Only the outermost JSP on the stack registers its servlet path as display
                    // name; included JSPs just push a placeholder.
                    if (jspStack.isEmpty()) {
                        registerJspName(thisObj, parms[0]);
                    }
                    jspStack.push(null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Registers the request's servlet path as display name for the JSP class; a null request, a
     * null path or any reflection error registers nothing.
     */
    private static void registerJspName(Object thisObj, Object httpServletRequest) {
        if (httpServletRequest != null) {
          try {
              final Object finalHttpServletRequest = httpServletRequest;
              Method getServletPathMethod = (Method) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                  public Object run() throws NoSuchMethodException {
                      Method getServletPathMethod = finalHttpServletRequest.getClass().getMethod("getServletPath", CLASSES_NO_PARAMETERS);
                      getServletPathMethod.setAccessible(true);
                      return getServletPathMethod;
                  }
              });

              String servletPath = (String) getServletPathMethod.invoke(httpServletRequest, OBJECTS_NO_PARAMETERS);
              if (servletPath != null) {
                  Agent.registerDisplayName(thisObj.getClass().getName(), servletPath, 2);
              }
          } catch (Throwable t) {
          }
        }
    }

    public void interceptionExit(InterceptorContext context, Object thisObj , Class declaringClass, String className, String methodName, String methodDescription, Object retVal) {
        // Normal and exceptional returns take the same path; the throwable is not otherwise used.
        exit((ProbeContextImpl) context, methodName, thisObj, null);
    }


    public void interceptionExceptionExit(InterceptorContext context, Object thisObj, Class declaringClass, String className, String methodName, String methodDescription, Throwable t) {
        exit((ProbeContextImpl) context, methodName, thisObj, t);
    }

    private void exit(ProbeContextImpl context, String methodName, Object thisObj, Throwable t) {
        if (thisObj == null) return;

        if (methodName.equals(SEND_ERROR) || methodName.equals(SET_STATUS)) {
            return;
        }

        int componentType = Agent.getComponentType(thisObj.getClass());

        // servlet, JSP or filter
        if (componentType == 1 ||
                componentType == 2 ||
                    componentType == 5) {
            UrlState state = (UrlState) urlState.get();
            // The guard keeps depth from going negative when the matching entry did not increment
            // it.
            if (state.depth > 0) {
                state.depth--;

                if (state.depth == 0) {
                    // methodId is non-zero only if splitting opened an annotation entry on this
                    // request.
                    if (state.methodId != 0) {
                        AnnotationHandler.exitAnnotationMethod(state.methodId);
                    }
                    if (state.requestInfo != null) {
                        state.requestInfo.calculateTime();
                        // requestInfo is set only if recording was on at entry, so a request that
                        // started unrecorded emits nothing even if recording began meanwhile.
                        context.addHotspotOnlyPayload(state.requestInfo);
                        String description = null;
                        if (fullQueryForEvents) {
                            // With fullQueryForEvents the event shows the raw URI plus the whole
                            // query string instead of the payload's display URI.
                            description = state.fullRequest;
                        }
                        BaseProbeEvent event = (BaseProbeEvent) context.createCustomEvent(state.requestInfo, TYPE_COMPLETED, null);
                        if (description != null) {
                            event.description(description);
                        }
                        context.addEvent(event);
                    }
                    // Resets the per-request fields for the next request on this thread; depth is
                    // already 0 here.
                    state.clear();
                }
            }
            if (componentType == 2) {
                if (!jspStack.isEmpty()) {
                    jspStack.pop();
                }
            }
        }
    }

    /**
     * Keeps only the parameters whose name is in retainedParameters, in query order. Example:
     * retained ["id=","page="] and query "id=5&x=1&page=2" give "?id=5&page=2". It returns "" when
     * the query is null, nothing is retained, nothing matches, or resolution is not
     * RESOLUTION_REQUEST_PARAMETERS (so RESOLUTION_PATH yields the bare URI).
     */
    private String getRetainedParameters(String queryString) {
        if (queryString == null || retainedParameters.length == 0 || resolution != ServletProbeConfig.RESOLUTION_REQUEST_PARAMETERS) {
            return "";
        }
        StringTokenizer tokenizer = new StringTokenizer(queryString, "&");
        StringBuffer newQuery = new StringBuffer();
        Outer:
        while (tokenizer.hasMoreTokens()) {
            String parm = tokenizer.nextToken();
            for (int i = 0; i < retainedParameters.length; i++) {
                // Because each prefix ends in '=', "id=" matches "id=5" but not "idx=5".
                if (parm.startsWith(retainedParameters[i])) {
                    if (newQuery.length() > 0) {
                        newQuery.append('&');
                    }
                    newQuery.append(parm);
                    // Stops after the first matching prefix, so a parameter is appended at most
                    // once.
                    continue Outer;
                }
            }
        }
        String query = newQuery.toString();
        if (query.length() == 0) {
            return "";
        } else {
            return "?" + query;
        }
    }

    /**
     * Returns "?" plus the untrimmed query; a null or whitespace-only query gives "".
     */
    private static String getQueryString(String queryString) {
    	if (queryString != null && queryString.trim().length() != 0) {
    		return "?" + queryString;
    	}
    	return "";
    }

    public void setConfiguration(AgentProbeConfig config, ProbeState state, boolean switchStateFromPerfModeOn) {
        if (config instanceof ServletProbeConfig) {
            ServletProbeConfig servletProbeConfig = (ServletProbeConfig) config;
            urlSplittingEnabled = servletProbeConfig.isUrlSplitting();
            fullQueryForEvents = servletProbeConfig.isFullQueryForEvents();
            requestResolverScript = servletProbeConfig.loadRequestResolverScript();
            this.resolution = servletProbeConfig.getResolution();
            setRetainedParameters(servletProbeConfig.getRetainedParameters());
        }
        // Checked after the config is applied, so a disabled probe always ends with splitting off,
        // whatever the config says.
        if (state == ProbeState.STATE_DISABLED) {
            urlSplittingEnabled = false;
        }
    }

    /**
     * Returns the previous value so that a caller can restore it.
     */
    public static boolean setUrlSplittingEnabled(boolean enabled) {
        boolean previous = urlSplittingEnabled;
        urlSplittingEnabled = enabled;
        return previous;
    }

    public static String[] setRetainedParameters(String[] retainedParms) {
        String[] previous = retainedParameters;
        retainedParameters = retainedParms;
        return previous;
    }

    /**
     * Splits a comma list into trimmed names with '=' appended; for example " id , page" gives
     * ["id=","page="]. A null sequence keeps the current array, and an empty string gives an empty
     * array.
     */
    public static String[] setRetainedParameters(String sequence) {
        String[] previous = retainedParameters;
        if (sequence != null) {
            StringTokenizer tokenizer = new StringTokenizer(sequence, ",");
            ArrayList list = new ArrayList();
            while (tokenizer.hasMoreTokens()) {
                String name = tokenizer.nextToken().trim() + '=';
                list.add(name);
            }
            retainedParameters = (String[]) list.toArray(new String[list.size()]);
        }
        return previous;
    }


    /**
     * Payload for one request; its description is the display URI, or the raw URI when no display
     * URI could be built.
     */
    private static class RequestInfo extends BasePayloadInfo {
        public RequestInfo(String description) {
            super(description);
        }

        public int getType() {
            return -4;
        }
    }

    /**
     * Holds one per thread (via urlState); its fields are valid only while depth is above 0.
     */
    private static class UrlState {

        /**
         * Payload of the current request. Is null if not recording.
         */
        RequestInfo requestInfo;

        /**
         * The method id of the annotation entry point, if we use URL splitting.
         * If URL splitting is disabled, this is 0.
         */
        long methodId;

        /**
         * The request URI including the query string.
         */
        String fullRequest;

        /**
         * Starts at 200 and is reset to 200 by clear; it is overwritten by sendError or setStatus
         * during a recorded request.
         */
        int statusCode = SC_OK;

        /**
         * To handle the case that a servlet dispatches a request
         * to another servlet we maintain a depth so that
         * we can make this recursive call transparent.
         */
        int depth;

        public void clear() {
            requestInfo = null;
            methodId = 0;
            fullRequest = null;
            statusCode = SC_OK;
        }
    }

}
