package com.vmware.o6jia.context.support;

import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.xml.NamespaceHandler;
import org.springframework.beans.factory.xml.NamespaceHandlerResolver;

/**
 * A NamespaceHandlerResolver that asks its resolvers in the order they were added and returns
 * the first handler found.
 */
public class DelegatedNamespaceHandlerResolver implements NamespaceHandlerResolver {

    private static final Log logger = LogFactory.getLog(DelegatedNamespaceHandlerResolver.class);

    // a list, not a map: the resolvers may be proxies of OSGi services
    private final List<Map.Entry<NamespaceHandlerResolver, String>> resolvers =
            new ArrayList<Map.Entry<NamespaceHandlerResolver, String>>();

    /**
     * @param resolver the resolver to ask after the ones already added
     * @param description what the resolver is, for the log
     */
    public void addNamespaceHandler(NamespaceHandlerResolver resolver, String description) {
        resolvers.add(new SimpleImmutableEntry<NamespaceHandlerResolver, String>(resolver, description));
    }

    @Override
    public NamespaceHandler resolve(String namespaceUri) {
        for (Map.Entry<NamespaceHandlerResolver, String> entry : resolvers) {
            NamespaceHandler handler = entry.getKey().resolve(namespaceUri);
            if (handler != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Namespace " + namespaceUri + " resolved by " + entry.getValue());
                }
                return handler;
            }
        }
        return null;
    }
}
