package com.vmware.vise.data.query.impl;

import com.vmware.vise.data.query.QuerySpec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Sends each query to the data adapters registered for the target types of its constraint (one
 * batch per adapter; for a relation that names no target type, those of the types it starts from)
 * and collects their results per query. A query that no adapter answers gets
 * an empty result, so that its target objects can still be enriched by property providers.
 */
final class DataAdapterRetriever {
   private static final String ADAPTER_TYPE = "Data adapter";

   private final DataServiceExtensionRegistryInternal _registry;
   private final ProfiledTaskExecutor _taskExecutor;
   private final List<QuerySpec> _querySpecs = new ArrayList<QuerySpec>();

   DataAdapterRetriever(DataServiceExtensionRegistryInternal registry,
         ProfiledTaskExecutor taskExecutor) {
      _registry = registry;
      _taskExecutor = taskExecutor;
   }

   void addQuerySpecs(Collection<QuerySpec> querySpecs) {
      _querySpecs.addAll(querySpecs);
   }

   AdapterInvocationResults getResultsFromDataAdapters() throws InterruptedException {
      // Adapters in registration order, each with the queries of its types
      Map<DataAdapterInfo, List<QuerySpec>> queriesByAdapter =
            new LinkedHashMap<DataAdapterInfo, List<QuerySpec>>();
      for (QuerySpec query : _querySpecs) {
         String[] types = Utils.getTypeNamesFromConstraint(query.resourceSpec.constraint);
         if (types == null) {
            continue;
         }
         if (types.length == 0) {
            // a relation that names no target type: the adapters of the objects it starts from
            types = Utils.getAllTypeNamesFromConstraint(query.resourceSpec.constraint);
         }
         for (String type : types) {
            for (DataAdapterInfo daInfo : _registry.getDataAdapters(type)) {
               List<QuerySpec> queries = queriesByAdapter.get(daInfo);
               if (queries == null) {
                  queries = new ArrayList<QuerySpec>();
                  queriesByAdapter.put(daInfo, queries);
               }
               if (!queries.contains(query)) {
                  queries.add(query);
               }
            }
         }
      }

      List<Callable<DataAdaptersExecutionResult>> tasks =
            new ArrayList<Callable<DataAdaptersExecutionResult>>();
      List<DataAdapterUtil.DataAdapterQueryBatch> batches =
            new ArrayList<DataAdapterUtil.DataAdapterQueryBatch>();
      for (Map.Entry<DataAdapterInfo, List<QuerySpec>> entry : queriesByAdapter.entrySet()) {
         QuerySpec[] batch = entry.getValue().toArray(new QuerySpec[0]);
         tasks.add(DataAdapterUtil.createAdapterTask(entry.getKey(), batch, ADAPTER_TYPE));
         batches.add(new DataAdapterUtil.DataAdapterQueryBatch(entry.getKey(), batch));
      }

      AdapterInvocationResults results = new AdapterInvocationResults();
      List<DataAdaptersExecutionResult> adapterResults = tasks.isEmpty()
            ? new ArrayList<DataAdaptersExecutionResult>()
            : DataAdapterUtil.executeAdapterTasks(_taskExecutor, batches, tasks);
      for (DataAdaptersExecutionResult adapterResult : adapterResults) {
         if (adapterResult.getAdaptersExecutionDetails() != null) {
            results.executionDetails.addAll(adapterResult.getAdaptersExecutionDetails());
         }
         Map<QuerySpec, ResultSetInfo> resultsPerQuery = adapterResult.getResultsPerQuery();
         if (resultsPerQuery == null) {
            continue;
         }
         for (Map.Entry<QuerySpec, ResultSetInfo> entry : resultsPerQuery.entrySet()) {
            results.getOrCreate(entry.getKey()).add(entry.getValue());
         }
      }
      for (QuerySpec query : _querySpecs) {
         List<ResultSetInfo> queryResults = results.getOrCreate(query);
         if (queryResults.isEmpty()) {
            queryResults.add(ResultSetInfo.newEmptyResultSetInfo(query.name));
         }
      }
      return results;
   }

   /**
    * The results of the adapters per query and the adapters' execution details.
    */
   static final class AdapterInvocationResults {
      Map<QuerySpec, List<ResultSetInfo>> adapterResultsByQuery =
            new IdentityHashMap<QuerySpec, List<ResultSetInfo>>();
      List<DataAdapterExecutionDetails> executionDetails =
            new ArrayList<DataAdapterExecutionDetails>();

      private List<ResultSetInfo> getOrCreate(QuerySpec query) {
         List<ResultSetInfo> queryResults = adapterResultsByQuery.get(query);
         if (queryResults == null) {
            queryResults = new ArrayList<ResultSetInfo>();
            adapterResultsByQuery.put(query, queryResults);
         }
         return queryResults;
      }
   }
}
