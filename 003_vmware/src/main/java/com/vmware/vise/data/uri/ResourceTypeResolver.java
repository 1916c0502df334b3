package com.vmware.vise.data.uri;

import java.net.URI;

/**
 * Reads the resource type and server of the URIs of one scheme.
 */
public interface ResourceTypeResolver {
   String getResourceType(URI uri);

   /** @return the server the resource belongs to, or null */
   String getServerGuid(URI uri);
}
