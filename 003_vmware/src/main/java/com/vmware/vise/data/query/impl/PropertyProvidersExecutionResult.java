package com.vmware.vise.data.query.impl;

import com.vmware.vise.data.query.QuerySpec;

import java.util.List;
import java.util.Map;

/**
 * The results per query after a property provider pass, with the execution details of the
 * property providers and of the dynamic adapters asked for the remaining properties.
 */
public class PropertyProvidersExecutionResult {
   private final Map<QuerySpec, ResultSetInfo> _resultsPerQuery;
   private final List<PropertyProviderExecutionDetails> _propertyProvidersExecutionDetails;
   private final List<DataAdapterExecutionDetails> _dynamicAdaptersExecutionDetails;

   PropertyProvidersExecutionResult(Map<QuerySpec, ResultSetInfo> resultsPerQuery,
         List<PropertyProviderExecutionDetails> propertyProvidersExecutionDetails,
         List<DataAdapterExecutionDetails> dynamicAdaptersExecutionDetails) {
      _resultsPerQuery = resultsPerQuery;
      _propertyProvidersExecutionDetails = propertyProvidersExecutionDetails;
      _dynamicAdaptersExecutionDetails = dynamicAdaptersExecutionDetails;
   }

   Map<QuerySpec, ResultSetInfo> getResultsPerQuery() {
      return _resultsPerQuery;
   }

   public List<PropertyProviderExecutionDetails> getPropertyProvidersExecutionDetails() {
      return _propertyProvidersExecutionDetails;
   }

   public List<DataAdapterExecutionDetails> getDynamicAdaptersExecutionDetails() {
      return _dynamicAdaptersExecutionDetails;
   }
}
