package com.vmware.o6jia.context.loader;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A class loader with no classes of its own: after the boot class loader, it asks the given class
 * loaders in their order. The first is asked for every class, the others only for the classes the
 * hook lets through. A null class loader in the set stands for the boot class loader.
 */
public class DelegatingClassLoader extends ClassLoader {

    private final List<ClassLoader> classLoaders;
    private final DelegatingClassLoaderHook hook;

    public DelegatingClassLoader(Set<ClassLoader> classLoaders, DelegatingClassLoaderHook hook) {
        super(null);
        this.classLoaders = new ArrayList<ClassLoader>(classLoaders);
        this.hook = hook;
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        for (int i = 0; i < classLoaders.size(); i++) {
            if (i > 0 && !hook.isAccessible(name)) {
                break;
            }
            try {
                return Class.forName(name, false, classLoaders.get(i));
            } catch (ClassNotFoundException e) {
                // try the next class loader
            }
        }
        throw new ClassNotFoundException(name);
    }
}
