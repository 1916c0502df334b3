/*
 * Prepares an XmlConfigOsgiWebApplicationContext from a bundle. It passes the bundle context to
 * the application context, resolves each configured location as an entry of that bundle, and loads
 * the resulting URL resources in one call.
 */
package com.vmware.o6jia.context;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;

/**
 * Initialization helper to which bundle context and possible other needed context information can be delegated.
 */
public class InitializationHelper implements ApplicationContextInitializer<XmlConfigOsgiWebApplicationContext> {
    private final BundleContext bundleContext;

    public InitializationHelper(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    public BundleContext getBundleContext() {
        return bundleContext;
    }

    @Override
    public void initialize(XmlConfigOsgiWebApplicationContext applicationContext) {
        applicationContext.propagateBundleContext(bundleContext);

        List<Resource> resources = new ArrayList<>();
        Bundle bundle = bundleContext.getBundle();
        for (String configLocation : applicationContext.getConfigLocations()) {
            // getEntry looks only at this bundle's own entries, not at its class path.
            URL resourceUrlInBundle = bundle.getEntry(configLocation);
            // A single missing location aborts the whole initialization instead of being skipped.
            if (resourceUrlInBundle == null) {
                throw new IllegalStateException("Config location '" + configLocation + "' is not an entry in bundle "
                        + bundle.getSymbolicName());
            }
            resources.add(new UrlResource(resourceUrlInBundle));
        }

        // Resources are handed over in the same order as the config locations.
        applicationContext.load(resources.toArray(new Resource[resources.size()]));
    }
}
