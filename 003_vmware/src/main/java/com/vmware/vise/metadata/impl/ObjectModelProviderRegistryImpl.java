package com.vmware.vise.metadata.impl;

import com.vmware.vise.metadata.ObjectModelProviderRegistryInternal;

import java.util.Collections;
import java.util.Set;

/**
 * The registry of object models. No object model provider is part of this program, so no type
 * has known subtypes.
 */
public class ObjectModelProviderRegistryImpl implements ObjectModelProviderRegistryInternal {

   @Override
   public Set<String> getSubTypes(String type) {
      return Collections.emptySet();
   }
}
