package com.vmware.o6jia.context.loader;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.osgi.internal.loader.BundleLoader;

/**
 * <p>
 * This class loader can be used to load classes for service reference proxies.
 * A service reference proxy is responsible for invoking the methods provided
 * in the interfaces of the service.
 * The class loader is needed to load the classes of the interfaces provided
 * by such a proxy.
 * </p>
 * <p>
 * The class loader will delegate to the class loader of the actual service
 * bundle for application domain classes, or invocation arguments or return
 * values can be loaded. It will also delegate to all the class loaders of
 * the classes of the interfaces of the service.
 * </p>
 */
public class ServiceReferenceProxyClassLoader extends DelegatingClassLoader {

    /**
     * Creates a new service reference proxy class loader.
     * The delegate class loader must be the class loader of the service
     * reference. The interfaces must be the interfaces of the service.
     *
     * @param interfaceClasses the interfaces provided by the service reference
     * @param delegateClassLoader the class loader to delegate to
     */
    public ServiceReferenceProxyClassLoader(Class[] interfaceClasses,
            ClassLoader delegateClassLoader) {
        // The helpers are static because the arguments are computed before super() runs.
        super(getClassLoaders(delegateClassLoader, interfaceClasses),
                createClassLoaderHook(interfaceClasses));
    }

    /**
     * Returns the class loaders for the delegation.
     * This is the class loader for the actual services and all class loaders that
     * are used to load the given interfaces.
     *
     * @param delegateClassLoader the class loader to delegate to
     * @param interfaceClasses the interfaces provided by the service
     * @return class loaders to delegate to
     */
    private static Set<ClassLoader> getClassLoaders(ClassLoader delegateClassLoader,
        Class[] interfaceClasses) {
        if (interfaceClasses == null) {
            throw new IllegalArgumentException("interfaceClasses must not be null");
        }
        if (delegateClassLoader == null) {
            throw new IllegalArgumentException("delegateClassLoader must not be null");
        }
        // Insertion order keeps the delegate loader first. Interfaces that share a loader add it
        // only once. An interface from the bootstrap loader contributes a null entry.
        Set<ClassLoader> result = new LinkedHashSet<ClassLoader>();
        result.add(delegateClassLoader);
        for (Class interfaceClass : interfaceClasses) {
            ClassLoader interfaceClassLoader = interfaceClass.getClassLoader();
            result.add(interfaceClassLoader);
        }
        return result;
    }

    /**
     * Creates a class loader hook.
     * Only classes in the packages in which the classes of the given interfaces
     * reside are accessible.
     *
     * @param interfaceClasses the interfaces provided by the service
     * @return a class loader hook
     */
    private static DelegatingClassLoaderHook createClassLoaderHook(Class[] interfaceClasses) {
        // get packages of interface classes for which access is needed
        Set<String> interfacePackages = new HashSet<String>();
        for (Class interfaceClass : interfaceClasses) {
            // get package name from class name
            String interfaceName = interfaceClass.getName();
            // For example, "a.b.Service" gives "a.b". Several interfaces in one package add a
            // single entry.
            String interfacePackage = BundleLoader.getPackageName(interfaceName);
            interfacePackages.add(interfacePackage);
        }
        return new EquinoxClassLoaderHook(interfacePackages);
    }
}
