// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.provider.introspection;

import java.util.Collections;
import java.util.Set;

import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.DecoratorApiProvider;
import com.vmware.vapi.data.ErrorDefinition;

/** A provider that declares further errors for the operations of the provider it decorates. */
public class ErrorAugmentingFilter extends DecoratorApiProvider {
   private final Set<ErrorDefinition> errorDefinitions;

   public ErrorAugmentingFilter(ApiProvider decoratedProvider, Set<ErrorDefinition> errorDefinitions) {
      super(decoratedProvider);
      this.errorDefinitions = Collections.unmodifiableSet(errorDefinitions);
   }

   public Set<ErrorDefinition> getErrorDefinitions() {
      return errorDefinitions;
   }
}
