/*
 * Generates a cglib subclass whose interceptor routes each call. Abstract methods from
 * delegateInterface or its supertypes go reflectively to the current delegate. setDelegate runs
 * the type's own code and then swaps the delegate. Everything else runs the type's own code. Each
 * create call owns its own delegate reference, so a swap on one instance leaves the others
 * untouched.
 */
package com.jd.cachecloud.driver.jedis;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.atomic.AtomicReference;

import org.springframework.cglib.proxy.Enhancer;
import org.springframework.cglib.proxy.MethodInterceptor;
import org.springframework.cglib.proxy.MethodProxy;

/**
 * Builds a subclass of an abstract type, through its (delegate) constructor, that forwards each
 * method of the delegate interface left abstract in the type to the delegate held at the time of
 * the call. setDelegate changes that delegate for every later call.
 */
public class DelegatorFactory<T> {
	private final Class<T> type;
	private final Class<?> delegateInterface;

	public DelegatorFactory(Class<T> type, Class<?> delegateInterface) {
		this.type = type;
		this.delegateInterface = delegateInterface;
	}

	public T create(Object delegate) {
		final AtomicReference<Object> current = new AtomicReference<Object>(delegate);
		Enhancer enhancer = new Enhancer();
		enhancer.setSuperclass(type);
		enhancer.setCallback(new MethodInterceptor() {
			@Override
			public Object intercept(Object obj, Method method, Object[] args, MethodProxy proxy) throws Throwable {
				// Only methods still abstract in type are forwarded; those that type implements
				// itself run locally even when the interface declares them.
				if (Modifier.isAbstract(method.getModifiers()) && method.getDeclaringClass().isAssignableFrom(delegateInterface)) {
					try {
						return method.invoke(current.get(), args);
					} catch (InvocationTargetException e) {
						// Unwraps the reflective wrapper so that callers see the delegate's own
						// exception.
						throw e.getTargetException();
					}
				}
				if ("setDelegate".equals(method.getName()) && args.length == 1) {
					try {
						return proxy.invokeSuper(obj, args);
					} finally {
						// Set in finally, so the swap happens even if the type's setDelegate
						// throws.
						current.set(args[0]);
					}
				}
				return proxy.invokeSuper(obj, args);
			}
		});
		// Needs a constructor on type taking exactly delegateInterface; the first delegate is
		// passed to it too.
		return type.cast(enhancer.create(new Class<?>[] { delegateInterface }, new Object[] { delegate }));
	}
}
