package com.vmware.vise.data.query.impl;

import java.util.List;
import java.util.Map;

/**
 * Execution details of a derived property provider, with the source property names by type it
 * was handed.
 */
final class DerivedPropertyProviderExecutionDetails extends PropertyProviderExecutionDetails {
   private final Map<String, List<String>> _sourcePropertyNamesByType;

   private DerivedPropertyProviderExecutionDetails(PropertyProviderExecutionDetails details,
         Map<String, List<String>> sourcePropertyNamesByType) {
      super(details.getPropertyProvider(), details.getInvocationId(), details.getElapsedTime(),
            details.getQuerySpec(), details.getPropertySpecs());
      _sourcePropertyNamesByType = sourcePropertyNamesByType;
   }

   /**
    * @return a copy of the details with the source property names, or null for null details
    */
   static PropertyProviderExecutionDetails copyOf(PropertyProviderExecutionDetails details,
         Map<String, List<String>> sourcePropertyNamesByType) {
      if (details == null) {
         return null;
      }
      return new DerivedPropertyProviderExecutionDetails(details, sourcePropertyNamesByType);
   }

   Map<String, List<String>> getSourcePropertyNamesByType() {
      return _sourcePropertyNamesByType;
   }
}
