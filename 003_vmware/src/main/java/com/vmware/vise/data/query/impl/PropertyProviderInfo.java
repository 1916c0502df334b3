/*
 * Pairs a property provider with the set of requested property names it serves; both fields are
 * public and final and are set only by the package-private constructor.
 */
package com.vmware.vise.data.query.impl;

import com.vmware.vise.data.query.PropertyProviderAdapter;

import java.util.Set;

/**
 * A property provider and the requested properties it serves.
 */
public final class PropertyProviderInfo {
   public final PropertyProviderAdapter propertyProvider;
   /**
    * Stored as given, not copied.
    */
   public final Set<String> providedProperties;

   PropertyProviderInfo(PropertyProviderAdapter propertyProvider, Set<String> providedProperties) {
      this.propertyProvider = propertyProvider;
      this.providedProperties = providedProperties;
   }
}
