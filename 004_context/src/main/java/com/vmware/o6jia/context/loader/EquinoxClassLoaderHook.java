package com.vmware.o6jia.context.loader;

import java.util.Set;

import org.eclipse.osgi.internal.loader.BundleLoader;

/**
 * Lets through only the classes of the given packages, the package of a class name being taken
 * as Equinox takes it.
 */
public class EquinoxClassLoaderHook implements DelegatingClassLoaderHook {

    private final Set<String> packages;

    public EquinoxClassLoaderHook(Set<String> packages) {
        this.packages = packages;
    }

    @Override
    public boolean isAccessible(String className) {
        return packages.contains(BundleLoader.getPackageName(className));
    }
}
