package com.vmware.o6jia.context.loader;

/**
 * Decides which classes a DelegatingClassLoader may load through its further class loaders (all
 * but the first).
 */
public interface DelegatingClassLoaderHook {

    /**
     * @param className the fully qualified class name
     * @return true if the class may be loaded through the further class loaders
     */
    boolean isAccessible(String className);
}
