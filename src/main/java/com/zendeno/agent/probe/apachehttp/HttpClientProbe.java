/*
 * Thread-bound state for the HTTP client probe. It holds the request being tracked (URL, status,
 * remote address, call site, site context) and cached reflective handles, and it fronts
 * ApacheHttpReflector and OkHttp3Reflector. Most wrappers call the reflector first with
 * caught=false using a possibly cached instance. If that throws IllegalArgumentException, they
 * retry with caught=true and the reflector ReflectorCache holds for the object's class. status
 * starts at UNSET_INDEX until a code is recorded.
 */
package com.zendeno.agent.probe.apachehttp;

import com.zendeno.agent.probe.CallSite;
import com.zendeno.agent.probe.ProbeBase;
import com.zendeno.agent.util.collections.ObjectCache;
import com.zendeno.agent.util.reflect.FieldRef;
import com.zendeno.agent.util.reflect.MethodRef;
import com.zendeno.agent.util.reflect.ReflectionUtil;
import com.zendeno.agent.util.reflect.ReflectorCache;

import java.lang.ref.WeakReference;

public class HttpClientProbe extends ProbeBase.ThreadState {
	/**
	 * A negative value, -10, so an unrecorded status cannot be confused with 0, the value returned
	 * when a status code cannot be read.
	 */
	public static final int UNSET_INDEX = -10;

	final ObjectCache<Object> objectCache = new ObjectCache<Object>();

	public ApacheHttpSupport.SiteContext transport;
	public CallSite callSite;

	public String url;
	public String contextName;
	public String remoteAddress;
	public int status = UNSET_INDEX;
	public ApacheHttpSupport.RequestInfo requestInfo;

	public java.net.HttpURLConnection connection;
	public int attempt;
	public boolean done;
	public com.zendeno.agent.probe.AsyncSite probeContext;

	public FieldRef connectField;
	public MethodRef sendMethod;
	public MethodRef readMethod;
	public MethodRef closeMethod;
	public FieldRef writeField;
	public FieldRef requestsField;
	public MethodRef addSystemHeaderMethod;
	public MethodRef flushMethod;
	public MethodRef getHeaderMethod;

	/**
	 * The reflector is held weakly. Once nothing else keeps it reachable, get() returns null and
	 * the next getHandler call looks it up again.
	 */
	private WeakReference<ApacheHttpReflector> cachedHandler = null;

	/**
	 * With fallback=true the cached reflector is ignored and replaced by the one ReflectorCache
	 * returns for the handler's class, offering a fresh instance as the default.
	 */
	public ApacheHttpReflector getHandler(Object handler, boolean fallback) {
		if (cachedHandler != null && !fallback) {
			ApacheHttpReflector r = cachedHandler.get();
			if (r != null) {
				return r;
			}
		}
		cachedHandler = new WeakReference<ApacheHttpReflector>(
				ReflectorCache.getInstance(handler.getClass(), ApacheHttpReflector.class, new ApacheHttpReflector()));
		return cachedHandler.get();
	}

	protected OkHttp3Reflector createOkHttpReflector() {
		return new OkHttp3Reflector();
	}

	public Object getRequestLine(Object request) {
		Object requestLine;
		try {
			// A cached reflector resolved for another class can make the call throw
			// IllegalArgumentException; the retry fetches the reflector for this object's class
			// and passes caught=true.
			requestLine = getHandler(request, false).getRequestLine(false, request);
		} catch (IllegalArgumentException e) {
			requestLine = getHandler(request, true).getRequestLine(true, request);
		}
		return requestLine;
	}

	public ObjectCache<Object> getCache() {
		return objectCache;
	}

	public void addSystemHeader(Object request, String name, String value) {
		// Resolved once from the first request's class and reused for later requests.
		if (addSystemHeaderMethod == null) {
			addSystemHeaderMethod = ReflectionUtil.getDeclaredMethod(request.getClass(), "addSystemHeader", new Class[] { String.class, String.class });
		}
		addSystemHeaderMethod.invoke(request, name, value);
	}

	public Object getRequests(java.net.HttpURLConnection connection) {
		if (requestsField == null) {
			// The field is declared on the JDK's internal HttpURLConnection class, which is why
			// that class is named directly.
			requestsField = ReflectionUtil.getDeclaredField(sun.net.www.protocol.http.HttpURLConnection.class, "requests");
		}
		return requestsField.get(connection);
	}

	/**
	 * Takes two steps: first the connection holder, then its managedConn. The second step uses
	 * whichever handler the first step ended with, and it always passes caught=false.
	 */
	public Object getManagedConn(Object request) {
		ApacheHttpReflector handler;
		Object connHolder;
		try {
			handler = getHandler(request, false);
			connHolder = handler.getConnHolder(false, request);
		} catch (IllegalArgumentException e) {
			handler = getHandler(request, true);
			connHolder = handler.getConnHolder(true, request);
		}
		if (connHolder != null) {
			return handler.getManagedConn(false, connHolder);
		}
		return null;
	}

	public Object getEntityManagedConn(Object response) {
		ApacheHttpReflector handler;
		Object entity;
		try {
			handler = getHandler(response, false);
			entity = handler.getEntity(false, response);
		} catch (IllegalArgumentException e) {
			handler = getHandler(response, true);
			entity = handler.getEntity(true, response);
		}
		// managedConn is read only from BasicManagedEntity, matched by exact class name. Any other
		// entity, including a subclass, yields null.
		if (entity != null && entity.getClass().getName().equals("org.apache.http.conn.BasicManagedEntity")) {
			return handler.getManagedConnDirect(false, entity);
		}
		return null;
	}

	public void addHeader(Object header, String name, String value) {
		try {
			getHandler(header, false).addHeader(false, header, name, value);
		} catch (IllegalArgumentException e) {
			getHandler(header, true).addHeader(true, header, name, value);
		}
	}

	public Object getCurrentRequest(Object exchangeHandler) {
		try {
			return getHandler(exchangeHandler, false).getCurrentRequest(false, exchangeHandler);
		} catch (IllegalArgumentException e) {
			return getHandler(exchangeHandler, true).getCurrentRequest(true, exchangeHandler);
		}
	}

	/**
	 * The handler is looked up from exchangeStateClass itself. If the retry also fails with any
	 * Throwable, the status is reported as 0.
	 */
	public int getStatusCode(Class<?> exchangeStateClass, Object exchangeState) {
		try {
			return getHandler(exchangeStateClass, false).getStatusCode(false, exchangeStateClass, exchangeState);
		} catch (IllegalArgumentException e) {
			try {
				return getHandler(exchangeStateClass, true).getStatusCode(true, exchangeStateClass, exchangeState);
			} catch (Throwable ignore) {
				return 0;
			}
		}
	}

	public Object getResponseConsumer(Class<?> httpExchangeClass, Object exchange) {
		try {
			return getHandler(httpExchangeClass, false).getResponseConsumer(false, httpExchangeClass, exchange);
		} catch (IllegalArgumentException e) {
			try {
				return getHandler(httpExchangeClass, true).getResponseConsumer(true, httpExchangeClass, exchange);
			} catch (Throwable ignore) {
				return 0;
			}
		}
	}

	public Object getResponseConsumerByField(Class<?> exchangeStateClass, Object exchangeState) {
		try {
			return getHandler(exchangeStateClass, false).getResponseConsumerByField(false, exchangeStateClass, exchangeState);
		} catch (IllegalArgumentException e) {
			try {
				return getHandler(exchangeStateClass, true).getResponseConsumerByField(true, exchangeStateClass, exchangeState);
			} catch (Throwable ignore) {
				return 0;
			}
		}
	}

	/**
	 * The OkHttp reflector comes from the base class's getReflector and is cast, so
	 * createReflector must return an OkHttp3Reflector.
	 */
	public Object getUrl(Object request) {
		try {
			return ((OkHttp3Reflector) getReflector(request, false)).getUrl(false, request);
		} catch (IllegalArgumentException e) {
			return ((OkHttp3Reflector) getReflector(request, true)).getUrl(true, request);
		}
	}

	public Object getResponseCode(Object response) {
		try {
			return ((OkHttp3Reflector) getReflector(response, false)).getCode(false, response);
		} catch (IllegalArgumentException e) {
			return ((OkHttp3Reflector) getReflector(response, true)).getCode(true, response);
		}
	}

	/**
	 * The base class obtains its reflector through this factory, which delegates to the
	 * overridable createOkHttpReflector.
	 */
	@Override
	protected Object createReflector() {
		return createOkHttpReflector();
	}
}
