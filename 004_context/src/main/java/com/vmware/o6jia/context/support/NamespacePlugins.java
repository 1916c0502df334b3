package com.vmware.o6jia.context.support;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.springframework.beans.factory.xml.DefaultNamespaceHandlerResolver;
import org.springframework.beans.factory.xml.DelegatingEntityResolver;
import org.springframework.beans.factory.xml.NamespaceHandler;
import org.springframework.beans.factory.xml.NamespaceHandlerResolver;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The Spring namespace handlers and schemas of the bundles that declare them
 * (META-INF/spring.handlers, META-INF/spring.schemas), published by NamespaceHandlerActivator as
 * one NamespaceHandlerResolver and EntityResolver service. Bundles are asked in the order they
 * were added; each is read through its own class loader.
 */
public class NamespacePlugins implements NamespaceHandlerResolver, EntityResolver {

    private final Map<Bundle, Plugin> plugins = new LinkedHashMap<Bundle, Plugin>();

    /**
     * @param bundle a resolved bundle with namespace handlers or schemas
     * @param lazyBundle when true, the bundle's class loader is first used at the first lookup,
     *        otherwise now
     * @param applyCondition when true, the bundle is only added if it is type compatible
     */
    public void addPlugin(Bundle bundle, boolean lazyBundle, boolean applyCondition) {
        if (applyCondition && !isTypeCompatible(bundle)) {
            return;
        }
        Plugin plugin = new Plugin(bundle);
        if (!lazyBundle) {
            plugin.init();
        }
        synchronized (plugins) {
            plugins.put(bundle, plugin);
        }
    }

    /**
     * @return true if the bundle was added before
     */
    public boolean removePlugin(Bundle bundle) {
        synchronized (plugins) {
            return plugins.remove(bundle) != null;
        }
    }

    /**
     * A bundle is type compatible when it sees the same Spring NamespaceHandler type as this
     * extender, so that its handlers can be used here.
     */
    public boolean isTypeCompatible(Bundle bundle) {
        try {
            return bundle.loadClass(NamespaceHandler.class.getName()) == NamespaceHandler.class;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public void destroy() {
        synchronized (plugins) {
            plugins.clear();
        }
    }

    @Override
    public NamespaceHandler resolve(String namespaceUri) {
        for (Plugin plugin : currentPlugins()) {
            NamespaceHandler handler = plugin.init().namespaceResolver.resolve(namespaceUri);
            if (handler != null) {
                return handler;
            }
        }
        return null;
    }

    @Override
    public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
        for (Plugin plugin : currentPlugins()) {
            InputSource source = plugin.init().entityResolver.resolveEntity(publicId, systemId);
            if (source != null) {
                return source;
            }
        }
        return null;
    }

    private List<Plugin> currentPlugins() {
        synchronized (plugins) {
            return new ArrayList<Plugin>(plugins.values());
        }
    }

    private static class Plugin {
        private final Bundle bundle;
        private NamespaceHandlerResolver namespaceResolver;
        private EntityResolver entityResolver;

        Plugin(Bundle bundle) {
            this.bundle = bundle;
        }

        synchronized Plugin init() {
            if (namespaceResolver == null) {
                ClassLoader classLoader = OsgiBundleUtils.getBundleClassLoader(bundle);
                namespaceResolver = new DefaultNamespaceHandlerResolver(classLoader);
                entityResolver = new DelegatingEntityResolver(classLoader);
            }
            return this;
        }
    }
}
