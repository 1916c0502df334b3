package com.vmware.o6jia.context.support;

import java.io.IOException;
import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * An EntityResolver that asks its resolvers in the order they were added and returns the first
 * answer.
 */
public class ChainedEntityResolver implements EntityResolver {

    private static final Log logger = LogFactory.getLog(ChainedEntityResolver.class);

    // a list, not a map: the resolvers may be proxies of OSGi services
    private final List<Map.Entry<EntityResolver, String>> resolvers =
            new ArrayList<Map.Entry<EntityResolver, String>>();

    /**
     * @param resolver the resolver to ask after the ones already added
     * @param description what the resolver is, for the log
     */
    public void addEntityResolver(EntityResolver resolver, String description) {
        resolvers.add(new SimpleImmutableEntry<EntityResolver, String>(resolver, description));
    }

    @Override
    public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
        for (Map.Entry<EntityResolver, String> entry : resolvers) {
            InputSource source = entry.getKey().resolveEntity(publicId, systemId);
            if (source != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Entity " + systemId + " resolved by " + entry.getValue());
                }
                return source;
            }
        }
        return null;
    }
}
