/*
 * Gives reflective access to OkHttp 3 calls, requests, responses and headers.
 * instrumentEventListener replaces a call's EventListener with a generated wrapper around it. It
 * reaches the listener through the call's transmitter when that field exists, and directly on the
 * call otherwise. The getters read url, method and code. addHeaderToRequest rebuilds a request
 * with one extra header, and newHeader creates an HTTP/2 header entry. Handles are resolved on
 * first use and cached for later calls.
 */
package com.zendeno.agent.probe.apachehttp;

import com.zendeno.agent.probe.CallSite;
import com.zendeno.agent.probe.callee.CalleeClass;
import com.zendeno.agent.probe.callee.CalleeInvoker;
import com.zendeno.agent.util.reflect.AbstractReflector;
import com.zendeno.agent.util.reflect.ReflectionUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

class OkHttp3Reflector extends AbstractReflector {
	/**
	 * The UNRESOLVED_CLASS sentinel means "not looked up yet", while null means no usable
	 * EventListener class, which disables instrumentation for this reflector.
	 */
	private Class<?> eventListenerClass = UNRESOLVED_CLASS;
	private Field eventListenerField = UNRESOLVED_FIELD;
	private Field transmitterEventListenerField = UNRESOLVED_FIELD;
	private Field transmitterField = UNRESOLVED_FIELD;

	private Method urlGetter = UNRESOLVED_METHOD;
	private Method methodGetter = UNRESOLVED_METHOD;
	private Method codeGetter = UNRESOLVED_METHOD;

	private Method newBuilderMethod = UNRESOLVED_METHOD;
	private Method addHeaderMethod = UNRESOLVED_METHOD;
	private Method buildMethod = UNRESOLVED_METHOD;

	private Constructor codecConstructor = UNRESOLVED_CONSTRUCTOR;
	private Class<?> codecClass;

	private CalleeClass cachedInvoker;

	public void instrumentEventListener(boolean caught, Object o, Class<?> callClass, ApacheHttpSupport.SiteContext cache, String name)
			throws IllegalAccessException, NoSuchFieldException,
			NoSuchMethodException {
		if (eventListenerClass == UNRESOLVED_CLASS) {
			eventListenerClass = ReflectionUtil.findClass(callClass, "okhttp3.EventListener").type;
			// A non-public EventListener class is treated the same as a missing one.
			if (eventListenerClass != null && !Modifier.isPublic(eventListenerClass.getModifiers())) {
				eventListenerClass = null;
			}
		}
		if (eventListenerClass != null) {
			if (transmitterField == UNRESOLVED_FIELD) {
				// Whether the transmitter field exists decides which layout is used; once null is
				// stored, every later call takes the direct eventListener branch.
				transmitterField = ReflectionUtil.getDeclaredField(callClass, "transmitter").field;
			}
			if (transmitterField != null) {
				Object transmitterObj = transmitterField.get(o);
				if (transmitterObj != null) {
					if (transmitterEventListenerField == UNRESOLVED_FIELD) {
						transmitterEventListenerField = ReflectionUtil.getDeclaredField(transmitterObj.getClass(), "eventListener").field;
					}
					if (transmitterEventListenerField != null) {
						Object existingListener = getFieldValue(caught, transmitterEventListenerField, transmitterObj);
						if (existingListener != null) {
							// Only a non-null listener is replaced; the wrapper receives the site
							// context and name.
							transmitterEventListenerField.set(transmitterObj, wrapEventListener(existingListener, eventListenerClass, cache, name));
						}
					}
				}
			} else {
				if (eventListenerField == UNRESOLVED_FIELD) {
					eventListenerField = ReflectionUtil.getDeclaredField(callClass, "eventListener").field;
				}
				if (eventListenerField != null) {
					Object existingListener = getFieldValue(caught, eventListenerField, o);
					if (existingListener != null) {
						eventListenerField.set(o, wrapEventListener(existingListener, eventListenerClass, cache, name));
					}
				}
			}
		}
	}

	private Object wrapEventListener(Object existingListener, Class<?> eventListenerClass, ApacheHttpSupport.SiteContext cache, String name)
			throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
		CalleeClass invoker = cachedInvoker;
		// The cached callee class is rebuilt whenever the EventListener class differs from the one
		// it wraps.
		if (invoker == null || invoker.getWrappedClass() != eventListenerClass) {
			invoker = CalleeInvoker.getCalleeClass(eventListenerClass, "com/jprofiler/agent/callee/OkHttp3EventListener",
					false, CalleeInvoker.Mode.MUTABLE, CalleeInvoker.Mode.NONE, CalleeInvoker.Mode.MUTABLE);
			cachedInvoker = invoker;
		}
		// The existing listener becomes the wrapped object, and the site context and name are
		// passed to the wrapper.
		return invoker.create(existingListener, cache, name, 0);
	}

	public Object getUrl(boolean caught, Object request) {
		if (urlGetter == UNRESOLVED_METHOD) {
			// Resolved from the first request's class. A request of an unrelated class can then
			// make invoke throw IllegalArgumentException, which HttpClientProbe catches to retry.
			urlGetter = ReflectionUtil.getMethod(request.getClass(), "url", new Class[0]).method;
		}
		return invoke(caught, urlGetter, request);
	}

	public Object getMethod(boolean caught, Object request) {
		if (methodGetter == UNRESOLVED_METHOD) {
			methodGetter = ReflectionUtil.getMethod(request.getClass(), "method", new Class[0]).method;
		}
		return invoke(caught, methodGetter, request);
	}

	public Object getCode(boolean caught, Object response) {
		if (codeGetter == UNRESOLVED_METHOD) {
			codeGetter = ReflectionUtil.getMethod(response.getClass(), "code", new Class[0]).method;
		}
		return invoke(caught, codeGetter, response);
	}

	/**
	 * newBuilder is resolved on httpExchangeClass but invoked on exchangeState. If the builder or
	 * the built result is null, the original exchangeState is returned unchanged.
	 */
	public Object addHeaderToRequest(boolean caught, Object exchangeState, Class<?> httpExchangeClass, String name, CallSite callSite) {
		if (newBuilderMethod == UNRESOLVED_METHOD) {
			newBuilderMethod = ReflectionUtil.getMethod(httpExchangeClass, "newBuilder", new Class[0]).method;
		}
		Object builder = invoke(caught, newBuilderMethod, exchangeState);
		if (builder != null) {
			if (addHeaderMethod == UNRESOLVED_METHOD) {
				addHeaderMethod = ReflectionUtil.getMethod(builder.getClass(), "add", new Class[] { String.class, String.class }).method;
			}
			// The header value is the call site's remote string.
			invoke(caught, addHeaderMethod, builder, name, callSite.getRemoteStringInAgent());
			if (buildMethod == UNRESOLVED_METHOD) {
				buildMethod = ReflectionUtil.getMethod(builder.getClass(), "build", new Class[0]).method;
			}
			Object newState = invoke(caught, buildMethod, builder);
			if (newState != null) {
				return newState;
			}
		}
		return exchangeState;
	}

	public Object newHeader(boolean caught, List headers, Class<?> headerClass, String name, CallSite callSite) {
		// codecClass records the header class seen at first resolution; later calls must pass the
		// same class.
		if (codecConstructor == UNRESOLVED_CONSTRUCTOR) {
			codecClass = headerClass;
			Class<?> h2HeaderClass = ReflectionUtil.findClass(headerClass, "okhttp3.internal.http2.Header").type;
			if (h2HeaderClass != null) {
				codecConstructor = ReflectionUtil.getConstructor(h2HeaderClass, String.class, String.class).constructor;
			} else {
				codecConstructor = null;
			}
		}
		if (codecConstructor != null) {
			if (codecClass != headerClass) {
				// On a class mismatch, caught mode returns null; otherwise it throws
				// IllegalArgumentException, the exception HttpClientProbe's wrappers use to
				// trigger a retry.
				if (caught) {
					return null;
				} else {
					throw new IllegalArgumentException("codec class does not match");
				}
			}
			try {
				// Any failure while constructing the header yields null instead of propagating.
				Object header = codecConstructor.newInstance(name, callSite.getRemoteStringInAgent());
				return header;
			} catch (Throwable ignore) {
				return null;
			}
		}
		return null;
	}
}
