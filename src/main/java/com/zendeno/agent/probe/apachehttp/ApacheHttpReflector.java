/*
 * Gives reflective access to Apache HttpClient objects (request lines, status lines, routes,
 * response entities, connection holders and async exchange state) so the probe can read them
 * without linking against the library. Each handle starts at the UNRESOLVED sentinel, is looked up
 * on first use from the class of the object passed in, and is then reused on later calls. Several
 * lookups explicitly store null when the expected Apache base type is not found. The caught flag
 * is passed through to the inherited invoke and getFieldValue helpers. createHandler builds a
 * generated callee wrapper around an async connection object.
 */
package com.zendeno.agent.probe.apachehttp;

import com.zendeno.agent.probe.callee.CalleeClass;
import com.zendeno.agent.probe.callee.CalleeInvoker;
import com.zendeno.agent.util.reflect.AbstractReflector;
import com.zendeno.agent.util.reflect.ClassHandle;
import com.zendeno.agent.util.reflect.ReflectionUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

class ApacheHttpReflector extends AbstractReflector {

	/**
	 * Each handle comes from whichever object arrives first, so one reflector instance assumes
	 * that later objects resolve to the same member.
	 */
	private Method setHeaderMethod = UNRESOLVED_METHOD;
	private Method getRequestLineMethod = UNRESOLVED_METHOD;
	private Method getMethodMethod = UNRESOLVED_METHOD;
	private Method getUriMethod = UNRESOLVED_METHOD;
	private Method getCurrentRequestMethod = UNRESOLVED_METHOD;
	private Method getStatusLineMethod = UNRESOLVED_METHOD;
	private Method getStatusCodeMethod = UNRESOLVED_METHOD;
	private Method getRouteMethod = UNRESOLVED_METHOD;
	private Method getRouteDirectMethod = UNRESOLVED_METHOD;
	private Method getTargetHostMethod = UNRESOLVED_METHOD;
	private Method getEntityMethod = UNRESOLVED_METHOD;
	private Method getResponseConsumerMethod = UNRESOLVED_METHOD;

	/**
	 * These fields go through resolveField on every call; it receives the current value, the
	 * runtime class to search and the field name.
	 */
	private Field connHolderField = UNRESOLVED_FIELD;
	private Field managedConnField = UNRESOLVED_FIELD;
	private Field managedConnDirectField = UNRESOLVED_FIELD;
	private Field responseConsumerField = UNRESOLVED_FIELD;

	/**
	 * This is the last generated callee class. It is rebuilt whenever the connection class
	 * differs, so alternating classes rebuild it each time.
	 */
	private CalleeClass cachedInvoker;

	public Object createHandler(Object connection, Class<?> connectionClass) throws IllegalAccessException, NoSuchFieldException,
			NoSuchMethodException {
		// The field is read once into a local, so the class check and the create call use the same
		// instance.
		CalleeClass invoker = cachedInvoker;
		if (invoker == null || invoker.getWrappedClass() != connectionClass) {
			// Looks up the wrapper class for connectionClass from the named callee template; the
			// three mode arguments are passed as they stand.
			invoker = CalleeInvoker.getCalleeClass(connectionClass, "com/zendeno/agent/callee/ApacheHttpAsyncResponseConsumer", false,
					CalleeInvoker.Mode.MUTABLE, CalleeInvoker.Mode.NONE, CalleeInvoker.Mode.MUTABLE);
			cachedInvoker = invoker;
		}
		// The connection becomes the wrapped object, and the remaining constructor arguments are
		// left null and 0.
		return invoker.create(connection, null, null, 0);
	}

	public void addHeader(boolean caught, Object header, String name, String value) {
		// setHeader is resolved on HttpMessage when that type is found in the header's hierarchy,
		// otherwise on the object's own class.
		if (setHeaderMethod == UNRESOLVED_METHOD) {
			ClassHandle httpMessageClass = ReflectionUtil.findClass(header.getClass(), "org.apache.http.HttpMessage");
			Class<?> headerClass = httpMessageClass.type != null ? httpMessageClass.type : header.getClass();
			setHeaderMethod = ReflectionUtil.getMethod(headerClass, "setHeader", new Class[] { String.class, String.class }).method;
		}
		invoke(caught, setHeaderMethod, header, name, value);
	}

	public Object getConnHolder(boolean caught, Object connection) {
		// Looks up the field named connHolder on the connection's runtime class.
		connHolderField = resolveField(connHolderField, connection.getClass(), "connHolder");
		return getFieldValue(caught, connHolderField, connection);
	}

	public Object getManagedConn(boolean caught, Object connHolder) {
		managedConnField = resolveField(managedConnField, connHolder.getClass(), "managedConn");
		return getFieldValue(caught, managedConnField, connHolder);
	}

	public Object getManagedConnDirect(boolean caught, Object entity) {
		// This handle is kept apart from managedConnField because it is resolved on an entity
		// class rather than a connection-holder class, even though the field name is the same.
		managedConnDirectField = resolveField(managedConnDirectField, entity.getClass(), "managedConn");
		return getFieldValue(caught, managedConnDirectField, entity);
	}

	public Object getRequestLine(boolean caught, Object request) {
		if (getRequestLineMethod == UNRESOLVED_METHOD) {
			ClassHandle requestClass = ReflectionUtil.findClass(request.getClass(), "org.apache.http.HttpRequest");
			Class<?> requestClass2 = requestClass.type != null ? requestClass.type : request.getClass();
			getRequestLineMethod = ReflectionUtil.getMethod(requestClass2, "getRequestLine", new Class[0]).method;
		}
		return invoke(caught, getRequestLineMethod, request);
	}

	public String getRequestMethod(boolean caught, Object requestLine) {
		if (getMethodMethod == UNRESOLVED_METHOD) {
			ClassHandle requestLineClass = ReflectionUtil.findClass(requestLine.getClass(), "org.apache.http.RequestLine");
			Class<?> requestLineClass2 = requestLineClass.type != null ? requestLineClass.type : requestLine.getClass();
			getMethodMethod = ReflectionUtil.getMethod(requestLineClass2, "getMethod", new Class[0]).method;
		}
		return (String) invoke(caught, getMethodMethod, requestLine);
	}

	public String getRequestUri(boolean caught, Object requestLine) {
		if (getUriMethod == UNRESOLVED_METHOD) {
			ClassHandle requestLineClass = ReflectionUtil.findClass(requestLine.getClass(), "org.apache.http.RequestLine");
			Class<?> requestLineClass2 = requestLineClass.type != null ? requestLineClass.type : requestLine.getClass();
			getUriMethod = ReflectionUtil.getMethod(requestLineClass2, "getUri", new Class[0]).method;
		}
		return (String) invoke(caught, getUriMethod, requestLine);
	}

	/**
	 * getStatusLine is resolved via HttpResponse, searched from exchangeClass, with
	 * exchangeState's class as the fallback. getStatusCode is then resolved from the status line
	 * returned. The method returns 0 when the status line is null or the value is not an Integer;
	 * for example, a null status line skips the inner block and yields 0.
	 */
	public int getStatusCode(boolean caught, Class<?> exchangeClass, Object exchangeState) {
		if (getStatusLineMethod == UNRESOLVED_METHOD) {
			ClassHandle exchangeStateClass = ReflectionUtil.findClass(exchangeClass, "org.apache.http.HttpResponse");
			Class<?> exchangeStateClass2 = exchangeStateClass.type != null ? exchangeStateClass.type : exchangeState.getClass();
			getStatusLineMethod = ReflectionUtil.getMethod(exchangeStateClass2, "getStatusLine", new Class[0]).method;
		}
		Object statusLine = invoke(caught, getStatusLineMethod, exchangeState);
		int statusCode = 0;
		if (statusLine != null) {
			if (getStatusCodeMethod == UNRESOLVED_METHOD) {
				ClassHandle statusLineClass = ReflectionUtil.findClass(statusLine.getClass(), "org.apache.http.StatusLine");
				Class<?> statusLineClass2 = statusLineClass.type != null ? statusLineClass.type : statusLine.getClass();
				getStatusCodeMethod = ReflectionUtil.getMethod(statusLineClass2, "getStatusCode", new Class[0]).method;
			}
			Object statusCodeObj = invoke(caught, getStatusCodeMethod, statusLine);
			if (statusCodeObj instanceof Integer) {
				statusCode = (Integer) statusCodeObj;
			}
		}
		return statusCode;
	}

	public Object getCurrentRequest(boolean caught, Object exchangeHandler) {
		if (getCurrentRequestMethod == UNRESOLVED_METHOD) {
			// When the handler does not extend AbstractClientExchangeHandler, null is stored so
			// the class search is not repeated on later calls.
			Class<?> exchangeHandlerClass = ReflectionUtil.findClassOf(exchangeHandler, "org.apache.http.impl.nio.client.AbstractClientExchangeHandler").type;
			if (exchangeHandlerClass == null) {
				getCurrentRequestMethod = null;
			} else {
				// A declared-method lookup on the base class found above, not on the handler's
				// subclass.
				getCurrentRequestMethod = ReflectionUtil.getDeclaredMethod(exchangeHandlerClass, "getCurrentRequest", new Class[0]).method;
			}
		}
		return invoke(caught, getCurrentRequestMethod, exchangeHandler);
	}

	// returns the target host of the handler's route
	public Object getRoute(boolean caught, Object exchangeHandler) {
		if (getRouteMethod == UNRESOLVED_METHOD) {
			Class<?> exchangeHandlerClass = ReflectionUtil.findClassOf(exchangeHandler, "org.apache.http.impl.nio.client.AbstractClientExchangeHandler").type;
			if (exchangeHandlerClass == null) {
				getRouteMethod = null;
			} else {
				getRouteMethod = ReflectionUtil.getDeclaredMethod(exchangeHandlerClass, "getRoute", new Class[0]).method;
			}
		}
		// The route is read from the handler and reduced to its target host. A null route gives
		// null without touching getTargetHostMethod.
		return getTargetHost(caught, invoke(caught, getRouteMethod, exchangeHandler));
	}

	// returns the target host of the connection's route
	public Object getRouteDirect(boolean caught, Object connection) {
		if (getRouteDirectMethod == UNRESOLVED_METHOD) {
			// A declared-method lookup on the connection's own runtime class only, with no
			// base-class search.
			getRouteDirectMethod = ReflectionUtil.getDeclaredMethod(connection.getClass(), "getRoute", new Class[0]).method;
		}
		return getTargetHost(caught, invoke(caught, getRouteDirectMethod, connection));
	}

	/**
	 * Shared by getRoute and getRouteDirect, so one cached getTargetHost handle serves both kinds
	 * of route.
	 */
	private Object getTargetHost(boolean caught, Object route) {
		if (route != null) {
			if (getTargetHostMethod == UNRESOLVED_METHOD) {
				ClassHandle routeClass = ReflectionUtil.findClassOf(route, "org.apache.http.conn.routing.RouteInfo");
				Class<?> routeClass2 = routeClass.type != null ? routeClass.type : route.getClass();
				getTargetHostMethod = ReflectionUtil.getMethod(routeClass2, "getTargetHost", new Class[0]).method;
			}
			return invoke(caught, getTargetHostMethod, route);
		}
		return null;
	}

	public Object getEntity(boolean caught, Object response) {
		if (getEntityMethod == UNRESOLVED_METHOD) {
			// If the response is not an HttpResponse, null is cached and the lookup is not
			// retried.
			Class<?> responseClass = ReflectionUtil.findClassOf(response, "org.apache.http.HttpResponse").type;
			if (responseClass == null) {
				getEntityMethod = null;
			} else {
				getEntityMethod = ReflectionUtil.getMethod(responseClass, "getEntity", new Class[0]).method;
			}
		}
		return invoke(caught, getEntityMethod, response);
	}

	public Object getResponseConsumer(boolean caught, Class<?> exchangeStateClass, Object exchangeState) {
		if (getResponseConsumerMethod == UNRESOLVED_METHOD) {
			// InternalState is searched from the supplied class rather than from the instance.
			Class<?> exchangeStateClass2 = ReflectionUtil.findClass(exchangeStateClass, "org.apache.http.impl.nio.client.InternalState").type;
			if (exchangeStateClass2 == null) {
				getResponseConsumerMethod = null;
			} else {
				getResponseConsumerMethod = ReflectionUtil.getDeclaredMethod(exchangeStateClass2, "getResponseConsumer", new Class[0]).method;
			}
		}
		return invoke(caught, getResponseConsumerMethod, exchangeState);
	}

	public Object getResponseConsumerByField(boolean caught, Class<?> exchangeStateClass, Object exchangeState) {
		if (responseConsumerField == UNRESOLVED_FIELD) {
			// The responseConsumer field is looked up directly on the supplied class, with no
			// base-class search.
			responseConsumerField = ReflectionUtil.getDeclaredField(exchangeStateClass, "responseConsumer").field;
		}
		return getFieldValue(caught, responseConsumerField, exchangeState);
	}
}
