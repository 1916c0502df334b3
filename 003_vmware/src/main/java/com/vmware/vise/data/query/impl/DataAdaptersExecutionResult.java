/*
 * Carries what one run of adapter tasks produced: the result set per query, the timing details of
 * each call and, optionally, the objects per query that dynamic adapters returned. The fields are
 * fixed at construction. The two-argument constructor leaves the dynamic-adapter map null, so
 * readers of it must handle null.
 */
package com.vmware.vise.data.query.impl;

import com.vmware.vise.data.query.QuerySpec;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The results of data adapters per query, with the adapters' execution details and the objects
 * per query that dynamic adapters returned without allowing a fallback request.
 */
public class DataAdaptersExecutionResult {
   private final Map<QuerySpec, ResultSetInfo> _resultsPerQuery;
   private final List<DataAdapterExecutionDetails> _adaptersExecutionDetails;
   private final Map<QuerySpec, Set<Object>> _dynamicAdapterObjectsPerQuerySpec;

   DataAdaptersExecutionResult(Map<QuerySpec, ResultSetInfo> resultsPerQuery,
         List<DataAdapterExecutionDetails> adaptersExecutionDetails) {
      // Delegates with a null dynamic-adapter map.
      this(resultsPerQuery, adaptersExecutionDetails, null);
   }

   DataAdaptersExecutionResult(Map<QuerySpec, ResultSetInfo> resultsPerQuery,
         List<DataAdapterExecutionDetails> adaptersExecutionDetails,
         Map<QuerySpec, Set<Object>> dynamicAdapterObjectsPerQuerySpec) {
      _resultsPerQuery = resultsPerQuery;
      _adaptersExecutionDetails = adaptersExecutionDetails;
      _dynamicAdapterObjectsPerQuerySpec = dynamicAdapterObjectsPerQuerySpec;
   }

   /**
    * May be null; DataAdapterRetriever then skips the results but still collects the execution
    * details.
    */
   Map<QuerySpec, ResultSetInfo> getResultsPerQuery() {
      return _resultsPerQuery;
   }

   public List<DataAdapterExecutionDetails> getAdaptersExecutionDetails() {
      return _adaptersExecutionDetails;
   }

   Map<QuerySpec, Set<Object>> getDynamicAdapterObjectsPerQuerySpec() {
      return _dynamicAdapterObjectsPerQuerySpec;
   }
}
