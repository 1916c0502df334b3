package com.vmware.vise.metadata;

import java.util.Set;

/**
 * The object models known to the data service, which relate types to their subtypes.
 */
public interface ObjectModelProviderRegistryInternal {
   /** @return the subtypes of the type, possibly empty */
   Set<String> getSubTypes(String type);
}
