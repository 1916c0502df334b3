package com.vmware.vise.data.query.impl;

import com.vmware.vise.metadata.ObjectModelProviderRegistryInternal;

import java.util.Set;

/**
 * Finds the subtypes of a type in the object models.
 */
public class SubTypeResolver {
   private final ObjectModelProviderRegistryInternal _objectModelProviderRegistry;

   public SubTypeResolver(ObjectModelProviderRegistryInternal objectModelProviderRegistry) {
      _objectModelProviderRegistry = objectModelProviderRegistry;
   }

   /**
    * @return the known subtypes of the type, possibly empty
    */
   public Set<String> getSubTypes(String type) {
      return _objectModelProviderRegistry.getSubTypes(type);
   }
}
