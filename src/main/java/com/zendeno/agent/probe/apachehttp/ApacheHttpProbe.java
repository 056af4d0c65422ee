/*
 * Hooks Apache HttpClient request execution, both blocking and async, to put a tracking string
 * into each outgoing request under the header named by trackingKey and, when recording, to build a
 * SiteContext with the request's filtered query, URL, method and status. On the blocking path,
 * startSite and onExecuteEnter run resolveCallSite in connector mode. That mode keeps the tracking
 * string in the thread's contextName and the site in the thread's transport, so completeResponse,
 * completeContext or failContext must later run on the same thread to close them. On the async
 * path, recordSite stores the site and tracking string on the InstrumentedRequest response
 * consumer, where failWithPayload, finishPayload and addResponseAndFinish later read it. Sites
 * that must wait for their connection to be released are parked in the shared pendingCalls map
 * until releaseAsyncContext removes them.
 */
package com.zendeno.agent.probe.apachehttp;

import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.probe.AsyncSite;
import com.zendeno.agent.probe.CallSite;
import com.zendeno.agent.probe.ProbeBase;
import com.zendeno.agent.probe.context.AgentContext;
import com.zendeno.agent.probe.instrumented.InstrumentedRequest;
import com.zendeno.agent.probe.interception.ArgType;
import com.zendeno.agent.probe.interception.Interceptors;
import com.zendeno.agent.probe.interception.MethodSignature;
import com.zendeno.agent.util.InterceptionSpec;
import com.zendeno.api.agent.probe.InterceptionMethod;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.concurrent.ConcurrentMap;

/**
 * Each MethodSignature pairs a hook name with its argument types; the last takes a single Runnable
 * at index 0, while the other three take two objects.
 */
@Interceptors({
        @MethodSignature(name = "apacheExecuteInternalWrap",
                args = {ArgType.OBJECT, ArgType.OBJECT}),
        @MethodSignature(name = "apacheExecuteInternal43",
                args = {ArgType.OBJECT, ArgType.OBJECT}),
        @MethodSignature(name = "asyncMinimalStart",
                args = {ArgType.OBJECT, ArgType.OBJECT}),
        @MethodSignature(name = "fluent",
                args = ArgType.RUNNABLE, index = 0)
})
public class ApacheHttpProbe extends ProbeBase {
    // Internal class-name form with slashes, used as the target class of the four async consumer
    // hooks in getInterceptionMethods.
    static final String CALLEE_CLASS_NAME = "com/zendeno/agent/callee/ApacheHttpAsyncResponseConsumer";
    // Stored as a request context's data when no tracking string was produced, so later recordSite
    // calls for that context return at once instead of resolving again.
    private static final String NO_TRACKING_MARKER = "<notracking>";

    // The mode tells resolveCallSite how to turn inputCtx into a route prefix for relative URIs:
    // MODE_NONE uses inputCtx as it is, MODE_HOST goes through reflector.getRoute and MODE_PATH
    // through reflector.getRouteDirect.
    private static int MODE_NONE = 0;
    private static int MODE_HOST = 1;
    private static int MODE_PATH = 2;

    // Header name under which every tracking string is added to a request.
    private final String trackingKey;
    // Per-thread state, so the contextName and transport set when a blocking request starts are
    // visible only to hooks running later on that same thread.
    private final ThreadLocal<HttpClientProbe> stateHolder;
    // Keys are managed connections or request contexts and values are SiteContexts waiting to be
    // finished; hooks on different threads add and remove entries, hence a concurrent map.
    private final ConcurrentMap<Object, Object> pendingCalls;
    // Receives every finished site through register and every failed site through recordFailure.
    private final ApacheHttpSupport sharedSupport;

    public ApacheHttpProbe(boolean enabled, String trackingKey, ThreadLocal<HttpClientProbe> stateHolder,
                           ConcurrentMap<Object, Object> pendingCalls, ApacheHttpSupport sharedSupport) {
        super(enabled);
        this.stateHolder = stateHolder;
        this.trackingKey = trackingKey;
        this.pendingCalls = pendingCalls;
        this.sharedSupport = sharedSupport;
    }

    // Returns the calling thread's HttpClientProbe; all per-request fields read below live on it.
    protected HttpClientProbe getState() {
        return stateHolder.get();
    }

    // Synchronous client hooks are always returned; the connection release and async client hooks
    // are put in front of them only when the zendeno flag is set.
    public InterceptionMethod[] getInterceptionMethods() {
        // withArgs lists which intercepted arguments, by position, are handed to the named hook;
        // specs without it keep the default.
        InterceptionMethod[] methods = new InterceptionMethod[]{
                new InterceptionSpec("org.apache.http.impl.client.InternalHttpClient", "doExecute",
                        "(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/client/methods/CloseableHttpResponse;",
                        1024).withHook("apacheExecute"),
                new InterceptionSpec("org.apache.http.impl.client.MinimalHttpClient", "doExecute",
                        "(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/client/methods/CloseableHttpResponse;",
                        0).withHook("apacheExecuteMinimal").withArgs(0, 1),
                new InterceptionSpec("org.apache.http.impl.client.AbstractHttpClient", "doExecute",
                        "(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/client/methods/CloseableHttpResponse;",
                        0).withHook("apacheExecuteDefault").withArgs(0, 1),
                new InterceptionSpec("org.apache.http.impl.client.AbstractHttpClient", "execute",
                        "(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/HttpResponse;",
                        0).withHook("apacheExecute40").withArgs(0, 1),
                new InterceptionSpec("org.apache.http.impl.client.DefaultRequestDirector", "rewriteRequestURI",
                        "(Lorg/apache/http/impl/client/RequestWrapper;Lorg/apache/http/conn/routing/HttpRoute;)V",
                        6144).withHook("apacheWrapDefault").withArgs(0),
                new InterceptionSpec("org/apache/http/client/methods/HttpRequestWrapper", "wrap",
                        "(Lorg/apache/http/HttpRequest;)Lorg/apache/http/client/methods/HttpRequestWrapper;",
                        5120).withHook("apacheWrap")
        };
        if (zendeno) {
            // For the two async execute specs, argument 1 of the descriptor is the
            // HttpAsyncResponseConsumer, so that is what their hook receives.
            return combine(new InterceptionMethod[]{
                    new InterceptionSpec("org.apache.http.conn.HttpClientConnectionManager", "releaseConnection",
                            "(Lorg/apache/http/HttpClientConnection;Ljava/lang/Object;JLjava/util/concurrent/TimeUnit;)V",
                            6160).withHook("apacheRelease").withArgs(0),
                    new InterceptionSpec("org.apache.http.conn.ClientConnectionManager", "releaseConnection",
                            "(Lorg/apache/http/conn/ManagedClientConnection;JLjava/util/concurrent/TimeUnit;)V",
                            6160).withHook("apacheRelease40").withArgs(0),
                    new InterceptionSpec("org.apache.http.impl.nio.client.InternalHttpAsyncClient", "execute",
                            "(Lorg/apache/http/nio/protocol/HttpAsyncRequestProducer;Lorg/apache/http/nio/protocol/HttpAsyncResponseConsumer;Lorg/apache/http/protocol/HttpContext;Lorg/apache/http/concurrent/FutureCallback;)Ljava/util/concurrent/Future;",
                            6144).withHook("asyncExecute").withArgs(1).withFlags(1),
                    new InterceptionSpec("org.apache.http.impl.nio.client.MinimalHttpAsyncClient", "execute",
                            "(Lorg/apache/http/nio/protocol/HttpAsyncRequestProducer;Lorg/apache/http/nio/protocol/HttpAsyncResponseConsumer;Lorg/apache/http/protocol/HttpContext;Lorg/apache/http/concurrent/FutureCallback;)Ljava/util/concurrent/Future;",
                            6144).withHook("asyncExecute").withArgs(1).withFlags(1),
                    new InterceptionSpec(CALLEE_CLASS_NAME, "responseReceived",
                            "(Lorg/apache/http/HttpResponse;)V", 6144).withHook("asyncReceived").withArgs(0),
                    new InterceptionSpec(CALLEE_CLASS_NAME, "responseCompleted",
                            "(Lorg/apache/http/protocol/HttpContext;)V", 6144).withHook("asyncClosed"),
                    new InterceptionSpec(CALLEE_CLASS_NAME, "close", "()V",
                            6144).withHook("asyncClosed"),
                    new InterceptionSpec(CALLEE_CLASS_NAME, "failed", "(Ljava/lang/Exception;)V",
                            6144).withHook("asyncFailed").withArgs(0),
                    new InterceptionSpec("org.apache.http.impl.nio.client.MainClientExec", "prepareRequest",
                            "(Lorg/apache/http/impl/nio/client/InternalState;Lorg/apache/http/impl/nio/client/AbstractClientExchangeHandler;)V",
                            6144).withHook("asyncPrepareRequest").withArgs(0, 1),
                    new InterceptionSpec("org/apache/http/impl/nio/client/InternalState", "setCurrentRequest",
                            "(Lorg/apache/http/client/methods/HttpRequestWrapper;)V", 6144).withHook("async40SetCurrent").withArgs(0),
                    new InterceptionSpec("org/apache/http/impl/nio/client/DefaultClientExchangeHandlerImpl", "connectionRequestFailed",
                            "(Ljava/lang/Exception;)V", 6144).withHook("async40ConnectionFailed").withArgs(0)
            }, methods);
        }
        return methods;
    }


    // Returns null when neither recording nor tracking is active. Otherwise it returns the
    // tracking string, or, when recording outside connector mode and the query passes the filter,
    // a SiteContext (an ApacheAsyncContext if a tracking string exists). The header is added here
    // only outside connector mode; in connector mode the site goes to state.transport instead of
    // being returned.
    private Object resolveCallSite(boolean connectorMode, Class subject, String methodName, Object inputCtx, int mode, Object request, HttpClientProbe state) {
        // Both flags are read once so the whole resolution sees one consistent setting even if
        // they change concurrently.
        boolean trackingUpdatePossible = isTrackingUpdatePossible();
        boolean recording = this.recording;
        String remoteString = null;
        if (recording || trackingUpdatePossible) {
            String requestUri = null;
            Object requestObj = null;
            ApacheHttpReflector reflector = null;
            AsyncSite asyncSite = state.probeContext;
            if (trackingUpdatePossible) {
                boolean tracked = true;
                // With no urlFilter every request is tracked; otherwise the URI comes from the
                // request line through the reflector, falling back to the request's toString when
                // no URI is found.
                if (ApacheHttpSupport.urlFilter != null) {
                    requestObj = state.getRequestLine(request);
                    reflector = state.getHandler(request, false);
                    if (requestObj != null) {
                        requestUri = reflector.getRequestUri(false, requestObj);
                    }
                    if (requestUri == null) {
                        requestUri = request.toString();
                    }
                    tracked = ApacheHttpSupport.matches(requestUri, ApacheHttpSupport.urlFilter);
                }
                if (tracked) {
                    // The tracking string is taken from the first source that has one: the
                    // thread's probe context when its id is nonzero, then a CallSiteHolder cached
                    // on the thread, then a new call site from the tracker. An id of 0 means no
                    // call site, so no header is added.
                    if (asyncSite != null) {
                        if (asyncSite.getId() != 0) {
                            remoteString = asyncSite.getRemoteStringInAgent();
                            if (!connectorMode) {
                                state.addHeader(request, trackingKey, remoteString);
                            }
                        }
                    } else {
                        Object cached = state.objectCache.current();
                        if (cached instanceof ApacheHttpSupport.CallSiteHolder) {
                            CallSite site = ((ApacheHttpSupport.CallSiteHolder) cached).site;
                            if (site != null) {
                                remoteString = site.getRemoteStringInAgent();
                                if (!connectorMode) {
                                    state.addHeader(request, trackingKey, remoteString);
                                }
                            }
                        } else {
                            int callSiteId = state.tracker.enterCallSite(subject.getName(), methodName, true);
                            if (callSiteId != 0) {
                                remoteString = CallSite.getRemoteString(callSiteId);
                                if (!connectorMode) {
                                    state.addHeader(request, trackingKey, remoteString);
                                }
                            }
                        }
                    }
                }
            }
            // The URI is worked out again only if the tracking branch above did not already
            // produce it, which happens when urlFilter is null or tracking is off.
            if (recording) {
                if (requestUri == null) {
                    requestObj = state.getRequestLine(request);
                    reflector = state.getHandler(request, false);
                    requestUri = reflector.getRequestUri(false, requestObj);
                    if (requestObj != null) {
                        requestUri = reflector.getRequestUri(false, requestObj);
                    }
                    if (requestUri == null) {
                        requestUri = request.toString();
                    }
                }
                // The method stays "<unknown>" unless a request line was found and event recording
                // is on.
                String method = "<unknown>";
                if (requestObj != null && eventRecording) {
                    method = reflector.getRequestMethod(false, requestObj);
                }
                // A URI that doesn't start with "http" is treated as relative and prefixed with
                // the route text. For example, with route text R, "api/x" becomes "R/api/x" and
                // "/api/x" becomes "R/api/x"; an empty URI becomes just R.
                if (inputCtx != null && !requestUri.startsWith("http")) {
                    Object route = inputCtx;
                    if (mode == MODE_HOST) {
                        route = reflector.getRoute(false, inputCtx);
                    } else if (mode == MODE_PATH) {
                        route = reflector.getRouteDirect(false, inputCtx);
                    }
                    if (route != null) {
                        if (requestUri.length() > 0 && !requestUri.startsWith("/")) {
                            requestUri = route.toString() + "/" + requestUri;
                        } else {
                            requestUri = route.toString() + requestUri;
                        }
                    }
                }
                // A null result means the filter excluded this request, so no site is built, but
                // any tracking string is still returned.
                String query = UrlFilter.filter(requestUri, ApacheHttpSupport.queryFilter);

                boolean included = query != null;
                if (included) {
                    // The full URL is kept on the site only when fullQuery is set; otherwise only
                    // the filtered query is stored.
                    String url = ApacheHttpSupport.fullQuery ? requestUri : null;
                    // Outside connector mode the site is returned so recordSite can attach it to
                    // the request context. In connector mode it is parked on the thread state and
                    // the tracking string is returned instead.
                    if (!connectorMode) {
                        ApacheHttpSupport.SiteContext site;
                        if (remoteString == null) {
                            site = new ApacheHttpSupport.SiteContext(contextImpl, query, url, method);
                        } else {
                            site = new ApacheAsyncContext(contextImpl, query, url, method, remoteString);
                        }
                        state.tracker.fillAsync(asyncSite, site, 32768);
                        return site;
                    }
                    ApacheHttpSupport.SiteContext site = new ApacheHttpSupport.SiteContext(contextImpl, query, url, method);
                    state.tracker.fillAsync(asyncSite, site, 32768);
                    state.transport = site;
                }
            }
        }
        return remoteString;
    }

    public void onExecuteStart(Class subject, Object request, Object inputCtx) {
        startSite(subject, "doExecute", inputCtx, request);
    }

    // Unlike startSite, this adds the header itself, because connector mode stops resolveCallSite
    // from adding it. A null request does nothing.
    public void onExecuteEnter(Class subject, Object request, Object inputCtx) {
        if (request != null) {
            HttpClientProbe state = getState();
            String remote = (String) resolveCallSite(true, subject, "doExecute", inputCtx, MODE_NONE, request, state);
            if (remote != null) {
                state.contextName = remote;
                state.addHeader(request, trackingKey, remote);
            }
        }
    }

    public void onResponseReturned(Object inputCtx, Class subject) {
        completeResponse(inputCtx);
    }

    // Clears the thread's tracking string and takes the pending site. A status is read and the
    // site closed only when the response is an HttpResponseProxy or a JDK dynamic proxy whose
    // handler is a ResponseProxyHandler; for other response types the site is dropped from
    // transport without being finished.
    private void completeResponse(Object request) {
        HttpClientProbe state = getState();
        state.contextName = null;
        ApacheHttpSupport.SiteContext site = state.transport;
        if (site != null) {
            // Transport is cleared before use so another completion or failure on this thread
            // cannot finish or fail the same site a second time.
            state.transport = null;
            if (request != null) {
                Object handler = null;
                if (request.getClass().getName().equals("org.apache.http.impl.execchain.HttpResponseProxy")) {
                    handler = request;
                } else if (request.getClass().getName().startsWith("com.sun.proxy.")) {
                    // Proxy.getInvocationHandler throws for objects that are not proxies; any such
                    // throwable is ignored and the response is treated as unrecognised.
                    try {
                        InvocationHandler h = Proxy.getInvocationHandler(request);
                        if (h != null && h.getClass().getName().equals("org.apache.http.impl.execchain.ResponseProxyHandler")) {
                            handler = h;
                        }
                    } catch (Throwable ignored) {
                    }
                }
                if (handler != null) {
                    site.setStatus(state.getStatusCode(handler.getClass(), request));
                    // With the pending map, the site is parked under its managed connection and
                    // finished only when releaseAsyncContext later removes it. Without a
                    // connection, or without the pending map, it is finished now.
                    if (ApacheHttpSupport.usePendingMap) {
                        Object pmc = state.getManagedConn(handler);
                        if (pmc != null) {
                            pendingCalls.put(pmc, site);
                        } else {
                            finishSite(site);
                        }
                    } else {
                        finishSite(site);
                    }
                }
            }
        }
    }

    // Computes the async time before registering, so the shared support and the agent context both
    // receive the site with its timing filled in.
    private void finishSite(ApacheHttpSupport.SiteContext ctx) {
        ZendeNoThreadManager.calculateAsyncTime(ctx);
        sharedSupport.register(ctx);
        contextImpl.attachSite(ctx);
    }

    public void onThrowable(Throwable exception, Class subject) {
        failContext(exception);
    }

    // Clears the thread's tracking string and pending site, then records the failure; no status is
    // set and the site is not finished through finishSite.
    private void failContext(Throwable exception) {
        HttpClientProbe state = getState();
        state.contextName = null;
        ApacheHttpSupport.SiteContext site = state.transport;
        if (site != null) {
            state.transport = null;
            sharedSupport.recordFailure(exception, site);
        }
    }

    public void onExecuteWithContext(Class subject, Object target, Object inputCtx, Object context) {
        startSite(subject, "doExecute", inputCtx, context);
    }

    // Resolves in connector mode, so no header is added here; applyTrackingKey later adds the
    // stored contextName to the request. A null context does nothing.
    private void startSite(Class subject, String methodName, Object inputCtx, Object context) {
        if (context != null) {
            HttpClientProbe state = getState();
            String remote = (String) resolveCallSite(true, subject, methodName, inputCtx, MODE_NONE, context, state);
            if (remote != null) {
                state.contextName = remote;
            }
        }
    }

    public void onResponseComplete(Object request, Class subject) {
        completeResponse(request);
    }

    public void failSite(Throwable exception, Class subject) {
        failContext(exception);
    }

    public void startRequest(Class subject, Object target, Object inputCtx, Object context) {
        startSite(subject, "doExecute", inputCtx, context);
    }

    public void onResponseClosed(Object request, Class subject) {
        completeContext(request, subject);
    }

    public void onFailure(Throwable exception, Class subject) {
        failSite(exception, subject);
    }

    public void startExecuteMethod(Class subject, Object target, Object inputCtx, Object context) {
        startSite(subject, "execute", inputCtx, context);
    }

    // Same flow as completeResponse, except the request itself supplies the class used for the
    // status code, the connection comes from getEntityManagedConn, and no response proxy check is
    // made.
    public void completeContext(Object request, Class subject) {
        HttpClientProbe state = getState();
        state.contextName = null;
        ApacheHttpSupport.SiteContext site = state.transport;
        if (site != null) {
            state.transport = null;
            if (request != null) {
                site.setStatus(state.getStatusCode(request.getClass(), request));
                if (ApacheHttpSupport.usePendingMap) {
                    Object pmc = state.getEntityManagedConn(request);
                    if (pmc != null) {
                        pendingCalls.put(pmc, site);
                    } else {
                        finishSite(site);
                    }
                } else {
                    finishSite(site);
                }
            }
        }
    }

    public void abortContext(Throwable t, Class subject) {
        failSite(t, subject);
    }

    public void onPrepare(Object inputCtx, Class subject) {
        applyTrackingKey(inputCtx);
    }

    // Uses MODE_HOST and passes no request, so recordSite looks up the current request from
    // inputCtx. Only consumers that are InstrumentedRequest instances are handled.
    public void onPrepareRequest(Class subject, Object target, Object internalState, Object inputCtx) {
        if (internalState != null && (recording || isTracking())) {
            Object consumer = getState().getResponseConsumer(subject, internalState);
            if (consumer instanceof InstrumentedRequest) {
                InstrumentedRequest requestCtx = (InstrumentedRequest) consumer;
                recordSite(subject, "prepareRequest", null, inputCtx, MODE_HOST, requestCtx);
            }
        }
    }

    public void releaseContextOnFinish(Class subject, Object inputCtx, Object request) {
        releaseAsyncContext(request);
    }

    public void releaseContextOnClose(Class subject, Object inputCtx, Object request) {
        releaseAsyncContext(request);
    }

    public void reapplyTrackingKey(Class subject, Object inputCtx, Object request) {
        applyTrackingKey(request);
    }

    // Reuses the tracking string saved by startSite or onExecuteEnter on this thread; if none was
    // saved, nothing is added.
    private void applyTrackingKey(Object context) {
        if (context != null) {
            HttpClientProbe state = getState();
            String remote = state.contextName;
            if (remote != null) {
                state.addHeader(context, trackingKey, remote);
            }
        }
    }

    // Removing the entry ensures the site is finished at most once, even if both the finish and
    // the close hooks fire for the same key.
    private void releaseAsyncContext(Object context) {
        if (recording && ApacheHttpSupport.usePendingMap) {
            ApacheHttpSupport.SiteContext site = (ApacheHttpSupport.SiteContext) pendingCalls.remove(context);
            if (site != null) {
                finishSite(site);
            }
        }
    }

    // Returns the reflector's wrapper for the response, or the original response when no wrapper
    // is created. A throwable from wrapping goes to handleThrowable, and the original response is
    // then returned.
    public Object interceptResult(Class subject, Object inputCtx, Object response, Class responseType) throws Throwable {
        if (response != null && (recording || isTracking())) {
            try {
                ApacheHttpReflector reflector = getState().getHandler(inputCtx, false);
                Object handler = reflector.createHandler(response, responseType);
                if (handler == null) {
                    return response;
                }
                return handler;
            } catch (Throwable t) {
                handleThrowable(t);
            }
        }
        return response;
    }

    // Only payloads that are InstrumentedRequest instances are recorded; the host route is
    // resolved through MODE_HOST.
    public void startInterception(Class subject, Object context, Object payloadCtx) {
        if ((recording || isTracking()) && context != null && payloadCtx instanceof InstrumentedRequest) {
            InstrumentedRequest request = (InstrumentedRequest) payloadCtx;
            recordSite(subject, "start", null, context, MODE_HOST, request);
        }
    }

    // Passes the request explicitly and uses MODE_PATH, so the route comes from
    // reflector.getRouteDirect.
    public void onPrepareRequestWithArgs(Class subject, Object inputCtx, Object request) {
        if (request != null && inputCtx != null && (recording || isTracking())) {
            Object consumer = getState().getResponseConsumer(subject, inputCtx);
            if (consumer instanceof InstrumentedRequest) {
                InstrumentedRequest requestCtx = (InstrumentedRequest) consumer;
                recordSite(subject, "prepareRequest", request, inputCtx, MODE_PATH, requestCtx);
            }
        }
    }

    // The first call for a request context resolves a site and stores both the site as payload and
    // the tracking string, or NO_TRACKING_MARKER, as data. Later calls only re-add the stored
    // string as a header instead of entering a new call site.
    private void recordSite(Class subject, String methodName, Object request, Object inputCtx, int mode, InstrumentedRequest requestCtx) {
        HttpClientProbe state = getState();
        String extended = (String) requestCtx.__ejt_getData();
        if (extended != null) {
            // the marker is stored as the same instance, so identity comparison suffices
            if (extended == NO_TRACKING_MARKER) {
                return;
            }
            if (request == null) {
                request = state.getCurrentRequest(inputCtx);
            }
            if (request != null) {
                state.addHeader(request, trackingKey, extended);
            }
        } else {
            if (request == null) {
                request = state.getCurrentRequest(inputCtx);
            }
            if (request != null) {
                Object res = resolveCallSite(false, subject, methodName, inputCtx, mode, request, getState());
                // Maps the result onto the two stored values. An ApacheAsyncContext gives both a
                // site and a string. A plain SiteContext gives a site with the marker. A String
                // gives only the string. A null result gives the marker and no site.
                String remoteSite = NO_TRACKING_MARKER;
                ApacheHttpSupport.SiteContext context = null;
                if (res instanceof ApacheAsyncContext) {
                    ApacheAsyncContext ctx = (ApacheAsyncContext) res;
                    context = ctx;
                    remoteSite = ctx.remoteSite;
                } else if (res instanceof ApacheHttpSupport.SiteContext) {
                    context = (ApacheHttpSupport.SiteContext) res;
                } else if (res instanceof String) {
                    remoteSite = (String) res;
                }
                requestCtx.__ejt_setPayload(context);
                requestCtx.__ejt_setData(remoteSite);
            }
        }
    }

    // The consumer is found through getHandlerConsumer, and only InstrumentedRequest consumers
    // with a stored site are failed.
    public void onExceptionThrown(Class subject, Object inputCtx, Exception exception) {
        if (recording && inputCtx != null && exception != null) {
            Object responseConsumer = getState().getHandlerConsumer(subject, inputCtx);
            if (responseConsumer instanceof InstrumentedRequest) {
                InstrumentedRequest reqCtx = (InstrumentedRequest) responseConsumer;
                failWithPayload(exception, reqCtx);
            }
        }
    }

    // inputCtx must itself be an InstrumentedRequest here, because it is cast without a check.
    public void onExceptionNotified(Class subject, Object inputCtx, Exception exception) {
        if (recording && exception != null) {
            InstrumentedRequest reqCtx = (InstrumentedRequest) inputCtx;
            failWithPayload(exception, reqCtx);
        }
    }

    // The payload is cleared before recording, so a second failure notice for the same request
    // finds no site.
    private void failWithPayload(Exception exception, InstrumentedRequest r) {
        ApacheHttpSupport.SiteContext site = (ApacheHttpSupport.SiteContext) r.__ejt_getPayload();
        if (site != null) {
            r.__ejt_setPayload(null);
            sharedSupport.recordFailure(exception, site);
        }
    }

    // Runs only with the pending map. In that case addResponseAndFinish just sets the status and
    // leaves the site on the payload for this method to finish.
    public void finishPayload(Class subject, Object inputCtx) {
        if (recording && ApacheHttpSupport.usePendingMap) {
            InstrumentedRequest reqCtx = (InstrumentedRequest) inputCtx;
            ApacheHttpSupport.SiteContext site = (ApacheHttpSupport.SiteContext) reqCtx.__ejt_getPayload();
            if (site != null) {
                reqCtx.__ejt_setPayload(null);
                finishSite(site);
            }
        }
    }

    // Reads the status from requestCtx. Without the pending map the site is finished here; with
    // it, the site stays on the payload for finishPayload.
    public void addResponseAndFinish(Class subject, Object inputCtx, Object requestCtx) {
        if (recording && requestCtx != null) {
            InstrumentedRequest r = (InstrumentedRequest) inputCtx;
            ApacheHttpSupport.SiteContext site = (ApacheHttpSupport.SiteContext) r.__ejt_getPayload();
            if (site != null) {
                site.setStatus(getState().getStatusCode(subject, requestCtx));
                if (!ApacheHttpSupport.usePendingMap) {
                    r.__ejt_setPayload(null);
                    finishSite(site);
                }
            }
        }
    }

    // Captures an async site when the task is submitted, so the wrapping runnable can carry it to
    // the thread that runs the task. When tracking and recording are both off, or no site is
    // created, the original runnable is returned.
    public Runnable wrapRunnable(Class subject, Runnable runnable) {
        if (runnable != null) {
            boolean recording = this.recording;
            boolean tracking = isTracking();
            if (recording || tracking) {
                AsyncSite site = getState().tracker.createAsyncSite(tracking, recording, 32768);
                if (site != null) {
                    return new ProbeContextRunnable(site, runnable);
                }
            }
        }
        return runnable;
    }

    // Carries the tracking string alongside the site, so recordSite can store both from one
    // resolveCallSite result.
    protected static class ApacheAsyncContext extends ApacheHttpSupport.SiteContext {
        public final String remoteSite;

        public ApacheAsyncContext(AgentContext context, String query, String url, String method, String remoteSite) {
            super(context, query, url, method);
            this.remoteSite = remoteSite;
        }
    }
}
