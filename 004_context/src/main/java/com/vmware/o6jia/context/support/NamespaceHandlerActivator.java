package com.vmware.o6jia.context.support;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.gemini.blueprint.util.OsgiStringUtils;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.SynchronousBundleListener;
import org.springframework.beans.factory.xml.NamespaceHandlerResolver;
import org.xml.sax.EntityResolver;

/**
 * Activator class used by the OSGi container to register and publish the Spring namespace handler parsers. Also
 * registers the entity resolver used for figuring out the schema location and DTDs. Will discover any Spring namespace
 * handlers in the OSGi environment and will publish them automatically if not already published. This allows
 * them to be easily exposed to other bundles looking to use them.
 */
public class NamespaceHandlerActivator implements BundleActivator {

    private static final String META_INF = "META-INF/";
    private static final String SPRING_HANDLERS = "spring.handlers";
    private static final String SPRING_SCHEMAS = "spring.schemas";
    private static final Log log = LogFactory.getLog(NamespacePlugins.class);

    /** the NamespacePlugins object updated along with Spring namespace bundles running in the OSGi container */
    private NamespacePlugins namespacePlugins;

    /** the information about the local NamespaceHandlerResolver */
    private String extenderInfo;

    /** service registration for NameSpaceHandlerResolver */
    private ServiceRegistration<?> nsResolverRegistration;

    /** service registration for entity resolver */
    private ServiceRegistration<?> enResolverRegistration;

    private SynchronousBundleListener nsListener;

    private BundleContext context;

    @Override
    public void start(BundleContext context) throws Exception {
        this.context = context;
        initNamespaceHandlers(context);
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        // The listener is removed first, so no bundle event can touch namespacePlugins while it is
        // being destroyed.
        this.context.removeBundleListener(nsListener);
        nsListener = null;
        // Unregistered before destroy(), so consumers no longer obtain namespacePlugins once it is
        // torn down.
        unregisterResolverService();
        namespacePlugins.destroy();
        namespacePlugins = null;
    }

    /**
     * Initializes the namespace handler life cycle. Inspects already resolved bundles and registers a listener
     * to capture any bundles that are resolved after the {@link NamespaceHandlerActivator#start(BundleContext)} method is called.
     */
    private void initNamespaceHandlers(BundleContext bundleContext) {
        // Produces text such as "org.example.ext|1.2.0". It is used only in log messages.
        extenderInfo = bundleContext.getBundle().getSymbolicName() + "|"
                + OsgiBundleUtils.getBundleVersion(bundleContext.getBundle());

        namespacePlugins = new NamespacePlugins();

        boolean resolved = true;

        // Register listener to capture any new bundles
        nsListener = new SynchronousBundleListener() {

            @Override
            public void bundleChanged(BundleEvent event) {
                Bundle bundle = event.getBundle();
                switch (event.getType()) {
                    // Only RESOLVED and UNRESOLVED are handled. All other event types are ignored.
                    case BundleEvent.RESOLVED:
                        NamespaceHandlerActivator.this.maybeAddNamespaceHandlerFor(bundle);
                        break;
                    case BundleEvent.UNRESOLVED:
                        NamespaceHandlerActivator.this.maybeRemoveNameSpaceHandlerFor(bundle);
                }
            }
        };
        // The listener is added before the scan below, so a bundle resolved during the scan is not
        // missed. Such a bundle can be seen by both the event and the scan.
        bundleContext.addBundleListener(nsListener);

        // Check resolved bundles, ensuring that custom namespaces are available
        Bundle[] previousBundles = bundleContext.getBundles();

        for (Bundle bundle : previousBundles) {
            // ">= RESOLVED" also covers STARTING, STOPPING and ACTIVE bundles.
            if (OsgiBundleUtils.isBundleResolved(bundle)) {
                maybeAddNamespaceHandlerFor(bundle);
            }
        }
        // Registered only after the initial scan, so the first lookup already sees handlers from
        // existing bundles.
        registerResolverServices();
    }

    private void unregisterResolverService() {
        boolean result = unregisterService(nsResolverRegistration);
        // The call is on the left of "||", so it always runs even when the first unregister
        // succeeded.
        result = unregisterService(enResolverRegistration) || result;

        if (result) {
            if (log.isDebugEnabled()) {
                log.debug("Unregistering Spring NamespaceHandler and EntityResolver service");
            }
        }

        nsResolverRegistration = null;
        enResolverRegistration = null;
    }

    private void registerResolverServices() {
        if (log.isDebugEnabled()) {
            log.debug("Registering Spring NamespaceHandlerResolver and EntityResolver...");
        }
        // The same namespacePlugins object is published twice, once under each interface name.
        nsResolverRegistration = context.registerService(
                new String[]{NamespaceHandlerResolver.class.getName()}, namespacePlugins, null);
        enResolverRegistration = context.registerService(
                new String[]{EntityResolver.class.getName()}, namespacePlugins, null);
    }

    private void maybeRemoveNameSpaceHandlerFor(Bundle bundle) {
        boolean removed = namespacePlugins.removePlugin(bundle);

        if (removed) {
            if (log.isDebugEnabled()) {
                log.debug("Removed namespace handler resolver for " + OsgiStringUtils.nullSafeNameAndSymName(bundle));
            }
        }
    }

    private void maybeAddNamespaceHandlerFor(Bundle bundle) {
        // not interested in the system bundle
        if (OsgiBundleUtils.isSystemBundle(bundle)) {
            return;
        }

        boolean hasHandlers = false;
        boolean hasSchemas = false;

        // no unnecessary searching to be performed (namespace bundle is the local one)
        if (context.getBundle().equals(bundle)) {
            try {
                Enumeration<?> handlers = bundle.getResources(META_INF + SPRING_HANDLERS);
                Enumeration<?> schemas = bundle.getResources(META_INF + SPRING_SCHEMAS);

                hasHandlers = (handlers != null);
                hasSchemas = (schemas != null);
                if (hasSchemas) {
                    log.debug("Found namespace handlers: " + Collections.list(schemas));
                }
            } catch (IOException ioe) {
                // no custom namespaces can be discovered for the local bundle
                log.warn("Cannot discover own namespaces", ioe);
            }
        }
        // need to search for custom namespaces
        else {
            // With false the search is not recursive, so only files directly under META-INF/
            // count.
            hasHandlers = (bundle.findEntries(META_INF, SPRING_HANDLERS, false) != null);
            hasSchemas = (bundle.findEntries(META_INF, SPRING_SCHEMAS, false) != null);
        }

        if (hasHandlers) {
            // Compatibility is checked only for bundles that declare handlers.
            if (namespacePlugins.isTypeCompatible(bundle)) {
                namespacePlugins.addPlugin(bundle, false, false);
            } else {
                log.debug("Bundle [" + OsgiStringUtils.nullSafeNameAndSymName(bundle)
                        + "] declares namespace handlers but is not compatible with extender ["
                        + extenderInfo + "]; ignoring...");
            }
        } else if (hasSchemas) {
            // compatibility is not checked for schemas only
            namespacePlugins.addPlugin(bundle, false, false);
        }
    }

    private static boolean unregisterService(ServiceRegistration registration) {
        try {
            // Null means nothing was registered.
            if (registration == null) {
                return false;
            } else {
                registration.unregister();
                return true;
            }
        } catch (IllegalStateException e) {
            // ignored, service already unregistered
            return false;
        }
    }
}
