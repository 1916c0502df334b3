package com.vmware.o6jia.context.support;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Calls the OSGi service registered under the given classes (and matching the filter) when there
 * is one at the time of the call, otherwise the fallback object. The service is looked up on every
 * call, so one registered later takes over from the fallback.
 */
public class OsgiDelegatingInvocationHandler implements InvocationHandler {

    private final Object fallbackObject;
    private final BundleContext context;
    private final Class<?>[] classes;
    private final String filter;

    public OsgiDelegatingInvocationHandler(Object fallbackObject, BundleContext context,
            Class<?>[] classes, String filter) {
        this.fallbackObject = fallbackObject;
        this.context = context;
        this.classes = classes;
        this.filter = filter;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        ServiceReference<?> reference = TrackingUtil.getServiceReference(context, classes, filter);
        Object service = (reference != null ? context.getService(reference) : null);
        try {
            return method.invoke(service != null ? service : fallbackObject, args);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        } finally {
            if (service != null) {
                context.ungetService(reference);
            }
        }
    }
}
