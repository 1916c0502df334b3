package com.vmware.o6jia.context.support;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

public class TrackingUtil {

	/**
	 * Perform a lookup operation on all discovered references of the given type inside the target context. Returns all
	 * the services by their reference or an empty list if nothing is found.
	 * 
	 * @param className the interface name
	 * @param filter optional OSGi filter object
	 * @param context OSGi context
	 */
	public static List<Object> getServiceList(final String className, String filter, BundleContext context) {
		ServiceReference<?>[] refs;
		try {
			// A null filter matches every service registered under className.
			refs = context.getServiceReferences(className, filter);
		} catch (InvalidSyntaxException ise) {
	        throw new IllegalArgumentException("invalid filter: " + ise.getFilter(), ise);
		}
		
		if (refs == null || refs.length == 0)
			return Collections.emptyList();
		
		List<Object> result = new ArrayList<Object>(refs.length);

		// iterate over the services		
		for (ServiceReference<?> sr : refs) {
			// getService returns null if the service was unregistered in the meantime, so the list
			// can hold null entries.
			result.add(context.getService(sr));
		}

		return result;
	}

	/**
	 * Perform a lookup operation on the discovered references of the given types inside the target context.
	 * 
	 * It retrieves only the first service OSGi found (if there is any), or null if nothing is found.
	 * 
	 * @param classNames the interface names
	 * @param filter optional OSGi filter object
	 * @param context OSGi context
	 */
	public static Object getService(String[] classNames, String filter, BundleContext context) {
		ServiceReference<?>[] refs;

		try {
			// Only classNames[0] selects references, and an empty array throws
			// ArrayIndexOutOfBoundsException.
			refs = context.getServiceReferences(classNames[0],OsgiFilterUtils.unifyFilter(classNames, filter));
		} catch (InvalidSyntaxException ise) {
	        throw new IllegalArgumentException("invalid filter: " + ise.getFilter(), ise);
		}
		
		if (refs == null || refs.length == 0)
			return null;

		// The framework returns references in no particular order, so "first" is arbitrary and not
		// the highest ranked.
		return context.getService(refs[0]);
	}

	/**
	 * Retrieves the service on which OSGi services can be called. It tries firstly a service
	 * lookup and if it can not find the service, it creates a delegating proxy
	 * around the given fallback object.
	 */
	public static Object getService(Class<?>[] classes, String filter,
            ClassLoader classLoader, BundleContext context, Object fallbackObject) {
        ServiceReference ref;
		try {
			// try to check if the service is already registered in OSGi
			ref = getServiceReference(context, classes, filter);
		}

		// system unavailable
		catch (Exception ex) {
			// Any exception, including an invalid filter, leads to the fallback proxy instead of
			// propagating.
			ref = null;
		}

		// if service was found, use it
		if (ref != null) {
			return context.getService(ref);
		}
		else {
			// Every class in classes must be visible from classLoader, or proxy creation fails.
			return Proxy.newProxyInstance(classLoader, classes,
					new OsgiDelegatingInvocationHandler(fallbackObject, context, classes, null));
		}
    }

	/**
	 * Returns the first service reference matching the given classes and
	 * the given filter. See
	 * {@link BundleContext#getServiceReferences(String, String)} for more information.
	 * 
	 * @param bundleContext
	 *            OSGi bundle context
	 * @param classes
	 *            OSGi classes
	 * @param filter
	 *            OSGi filter
	 * @return the first service matching the given filter or null if nothing is found
	 */
    public static ServiceReference getServiceReference(BundleContext bundleContext, Class<?>[] classes,
            String filter) {
        Collection<? extends ServiceReference<?>> refs;
		try {
			// This typed variant returns an empty collection, not null, when nothing matches.
			refs = bundleContext.getServiceReferences(classes[0], OsgiFilterUtils.unifyFilter(classes, filter));
		} catch (InvalidSyntaxException ise) {
	        throw new IllegalArgumentException("invalid filter: " + ise.getFilter(), ise);
		}

		return (refs == null || refs.isEmpty() ? null : refs.iterator().next());
    }
}
