package com.vmware.vise.data.query.impl;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.ParameterSpec;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataServiceException;
import com.vmware.vise.data.query.DerivedPropertyData;
import com.vmware.vise.data.query.DerivedPropertyDataInternal;
import com.vmware.vise.data.query.DynamicProviderResultSet;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.OrderingPropertySpec;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.ResultSpec;
import com.vmware.vise.data.query.internal.profiling.ViseDsLogConfigurator;
import com.vmware.vise.data.query.transform.DataTransformer;
import com.vmware.vise.data.query.transform.Transformer;
import com.vmware.vise.data.query.transform.impl.DataTransformerImpl;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vise.metadata.ObjectModelProviderRegistryInternal;
import com.vmware.vise.metadata.impl.MetadataServiceRegistryInternal;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.Pair;
import com.vmware.vise.util.Predicate;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.collection.CollectionUtil;
import com.vmware.vise.util.concurrent.ExecutorUtil;
import com.vmware.vise.util.profiling.ExecutionProfiler;
import com.vmware.vise.util.session.SessionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The data manager manages the interaction with the data adapters
 * and property providers for a given query, and processes the results
 * from those adapters/providers to produce a combined result.
 *
 * <ol>
 *    <li>The queries are sent to the matching data adapters using the
 *    {@linkplain #getResultsFromDataAdapters} method of this class.
 *
 *    <li>Properties not returned by the data adapters are then fetched from
 *    property providers (and, as a fallback, dynamic adapters) using
 *    the {@linkplain #getResultsFromPropertyProviders} method of this class.
 * </ol>
 *
 * The {@linkplain #shutdown()} method should be called to gracefully
 * shut down all of the task threads before the system is shut down.
 */
class DataManager {
   private static final Logger _logger = LoggerFactory.getLogger(DataManager.class);

   private final DataServiceExtensionRegistryInternal _dataAdapterRegistry;
   private final MetadataServiceRegistryInternal _metadataRegistry;
   private final ResultsMerger _resultsMerger;
   private final DataTransformer _dataTransformer;
   private final DerivedPropertyManager _derivedPropertyManager;
   private final ProfiledTaskExecutor _taskExecutor;

   private static final Object[] EMPTY_OBJECTS = new Object[0];
   private static final String[] EMPTY_STRINGS = new String[0];
   private static final Constraint[] EMPTY_CONSTRAINTS = new Constraint[0];
   private static final PropertySpec[] EMPTY_PROP_SPECS = new PropertySpec[0];
   private static final ParameterSpec[] EMPTY_PARAMETER_SPECS = new ParameterSpec[0];
   private static final QuerySpec[] EMPTY_QUERY_SPECS = new QuerySpec[0];

   private static final String DATA_MANAGER_PREFIX = "dataManager.";
   private static final String TRANSFORM_QUERY_SPECS_TIME_LABEL =
      DATA_MANAGER_PREFIX + "transformQuerySpecs";
   private static final String DATA_RETRIEVE_TIME_LABEL =
      DATA_MANAGER_PREFIX + "retrieveData";
   private static final String ORDERING_PROPERTY_TIME_LABEL =
      DATA_MANAGER_PREFIX + "orderingProperties";
   private static final String PAGE_SORT_TIME_LABEL =
      DATA_MANAGER_PREFIX + "pageSort";
   private static final String REMAINING_PROPERTY_TIME_LABEL =
      DATA_MANAGER_PREFIX + "remainingProperties";

   /**
    * Constructor
    *
    * @param dataAdapterRegistry registry of installed and enabled
    *                            data adapters
    * @param metadataRegistry registry of defined metadata
    * @param querySpecBuilder querybuilder instance
    * @param subTypeResolver subtype resolver implementation
    * @param dataRetrievalTimeoutInMillis Max time, in milliseconds, allowed for
    *                                     data retrieval task execution
    *                                     (e.g. data adapter or property provider)
    *
    * @precondition dataAdapterRegistry != null
    *               metadataRegistry != null
    *               querySpecBuilder != null
    */
   DataManager(DataServiceExtensionRegistryInternal dataAdapterRegistry,
               MetadataServiceRegistryInternal metadataRegistry,
               ObjectModelProviderRegistryInternal objectModelProviderRegistry,
               ObjectReferenceService objectReferenceService,
               QuerySpecBuilder querySpecBuilder,
               SubTypeResolver subTypeResolver,
               long dataRetrievalTimeoutInMillis) {
      // Only these three parameters are checked. The others are handed to the helpers as given.
      ValidationUtil.paramsNotNull(dataAdapterRegistry,
                                   metadataRegistry,
                                   querySpecBuilder);

      _metadataRegistry = metadataRegistry;
      _resultsMerger = new ResultsMerger(metadataRegistry,objectReferenceService);
      _dataAdapterRegistry = dataAdapterRegistry;
      _dataTransformer = new DataTransformerImpl(dataAdapterRegistry,
         metadataRegistry, objectModelProviderRegistry);
      _derivedPropertyManager = new DerivedPropertyManager(dataAdapterRegistry,
                                                           querySpecBuilder,
                                                           objectReferenceService,
                                                           subTypeResolver);
      // One executor, with one timeout, serves data adapters, property providers and dynamic
      // adapters. shutdown() stops it.
      _taskExecutor = new ProfiledTaskExecutor(dataRetrievalTimeoutInMillis);
   }

   /**
    * Obtain results from the data adapters against each query. For each query
    * put in on the queries array, the result, success or failure, is returned.
    *
    * @param queries array of non-null queries
    * @return Result of the execution on data adapters
    * @hasprecondition A non-null QuerySpec array
    */
   DataAdaptersExecutionResult getResultsFromDataAdapters(QuerySpec[] queries, ExecutionProfiler profiler)
      throws InterruptedException {
      ValidationUtil.paramsNotNull((Object) queries);

      Object timerKey = null;
      // Transform queries using matching from subtypes to base-types, and new-property-names
      // to stored-property-names
      timerKey = profiler.startTimer(TRANSFORM_QUERY_SPECS_TIME_LABEL);
      Map<QuerySpec, QuerySpec> transformedQueries = transformQueries(queries);
      profiler.stopTimer(timerKey);

      timerKey = profiler.startTimer(DATA_RETRIEVE_TIME_LABEL);

      // Retrieve the data for the transformed queries from the data adapters
      DataAdapterRetriever dataAdapterRetriever =
         new DataAdapterRetriever(_dataAdapterRegistry, _taskExecutor);
      // Nothing is added when there are no queries, but the retriever is still asked for results.
      if (transformedQueries.size() > 0) {
         dataAdapterRetriever.addQuerySpecs(transformedQueries.keySet());
      }
      DataAdapterRetriever.AdapterInvocationResults adapterResults =
         dataAdapterRetriever.getResultsFromDataAdapters();

      // Need to remap results for those queries which got transformed (could be
      // by type or property) by merging them to create single result for an original query
      Map<QuerySpec, List<ResultSetInfo>> remappedResults =
            remapResultsForTransformedByInputQuery(adapterResults.adapterResultsByQuery, transformedQueries);
      // An empty remap, which happens when there are no adapter results, leaves adapterResults
      // unchanged.
      if(remappedResults != null && remappedResults.size() > 0) {
         adapterResults.adapterResultsByQuery = remappedResults;
      }

      profiler.stopTimer(timerKey);

      // Mark the objects returned from dynamic adapters.
      Map<QuerySpec, Set<Object>> dynamicAdapterObjectsPerQuerySpec =
            markDynamicAdapterObjects(adapterResults.adapterResultsByQuery);

      Map<QuerySpec, ResultSetInfo> mergedResultsPerQuery =
         _resultsMerger.mergeResultsPerQuery(adapterResults.adapterResultsByQuery);
      DataAdaptersExecutionResult result =
         new DataAdaptersExecutionResult(mergedResultsPerQuery, adapterResults.executionDetails,
                                         dynamicAdapterObjectsPerQuerySpec);
      return result;
   }

   /**
    * Collects the derived property data from the results of the enriched queries and then
    * remaps the results and adapter execution details from the enriched queries back to the
    * original queries. Data adapters might have executed queries enriched with properties other
    * than what was requested, so the results of such queries are cleaned up by merging them
    * against the original query.
    *
    * @param daExecResult result from data adapter execution
    * @param enrichedQueryDataMap map of queries that might have derived property data
    * @return results after remapping is done, or {@code daExecResult} if there are no enriched queries
    */
   DataAdaptersExecutionResult remapAndCollectResultsForEnrichedQueries(DataAdaptersExecutionResult daExecResult,
         Map<QuerySpec, Pair<QuerySpec, DerivedPropertyDataInternal>> enrichedQueryDataMap) {
      if(enrichedQueryDataMap == null || enrichedQueryDataMap.isEmpty()) {
         return daExecResult;
      }

      Map<QuerySpec, QuerySpec> enrichedQueryMap = new HashMap<QuerySpec, QuerySpec>();
      Map<QuerySpec, DerivedPropertyDataInternal> derivedPropertyData = new HashMap<QuerySpec, DerivedPropertyDataInternal>();
      for(QuerySpec enrichedQuery : enrichedQueryDataMap.keySet()) {
         Pair<QuerySpec, DerivedPropertyDataInternal> enrichedQueryData = enrichedQueryDataMap.get(enrichedQuery);
         // A null first element means the enriched query is the original query itself, so it maps
         // to itself.
         if(enrichedQueryData != null && enrichedQueryData.first != null) {
            enrichedQueryMap.put(enrichedQuery, enrichedQueryData.first);
         } else {
            enrichedQueryMap.put(enrichedQuery, enrichedQuery);
         }
         // This map is keyed by the enriched query because collectDerivedPropertyData runs on
         // results that are still keyed by enriched queries.
         derivedPropertyData.put(enrichedQuery,
               enrichedQueryData != null ? enrichedQueryData.second : null);
      }

      // The result from data adapter execution for the enriched queries will contain extra properties
      // for derived properties. These should be collated and made source-props of the derived-props.
      _derivedPropertyManager.collectDerivedPropertyData(daExecResult.getResultsPerQuery(),
            derivedPropertyData);

      // Remap results to appropriate queries being addressed
      Map<QuerySpec, ResultSetInfo> remappedResultsPerQuerySpec =
            remapEnrichedQueryResults(daExecResult.getResultsPerQuery(), enrichedQueryMap);
      List<DataAdapterExecutionDetails> remappedAdapterExecDetails =
            remapEnrichedAdapterExecDetails(daExecResult.getAdaptersExecutionDetails(), enrichedQueryMap);

      DataAdaptersExecutionResult result =
            new DataAdaptersExecutionResult(remappedResultsPerQuerySpec,
                  remappedAdapterExecDetails,
                  daExecResult.getDynamicAdapterObjectsPerQuerySpec());
      return result;
   }

   /**
    * This will remap (keys of) results-per-query map. The transformed queries could be
    * of type transformed to base-types as well as have new-property-names converted to stored-ones,
    * or both. This method will collect the results for those queries which got transformed
    * under the corresponding input query.
    *
    * @param transformedQueryResults results per transformed query
    * @param transformedQueryMap map of transformed query to its input query
    * @return results per input query
    */
   private Map<QuerySpec, List<ResultSetInfo>> remapResultsForTransformedByInputQuery(
         Map<QuerySpec, List<ResultSetInfo>> transformedQueryResults,
         Map<QuerySpec, QuerySpec> transformedQueryMap) {
      if(transformedQueryResults == null || transformedQueryResults.size() == 0) {
         return new IdentityHashMap<QuerySpec, List<ResultSetInfo>>();
      }
      // With no transform map, results come back as given, under their own keys.
      if(transformedQueryMap == null || transformedQueryMap.size() == 0) {
         return transformedQueryResults;
      }

      // This is an identity map for the same reason. Several transformed queries that map to one
      // input query share a single list entry.
      Map<QuerySpec, List<ResultSetInfo>> inputQueryResults = new IdentityHashMap<>();
      for(QuerySpec transformedQuery : transformedQueryResults.keySet()) {

         QuerySpec inputQuery = transformedQueryMap.get(transformedQuery);
         if(inputQuery != null) {
            List<ResultSetInfo> transformedResults = transformedQueryResults.get(transformedQuery);
            List<ResultSetInfo> inputResults = inputQueryResults.get(inputQuery);
            if(inputResults == null) {
               inputResults = new ArrayList<>();
               inputQueryResults.put(inputQuery, inputResults);
            }
            // The results of all transformed queries for one input query accumulate in one list.
            // mergeResultsPerQuery later combines them into a single result.
            inputResults.addAll(transformedResults);
         } else {
            // A query absent from the map keeps its results under its own key.
            inputQueryResults.put(transformedQuery, transformedQueryResults.get(transformedQuery));
         }
      }
      return inputQueryResults;
   }

   /**
    * This returns the map of 'transformed' queries, as produced by the data transformer.
    * Queries which are not transformed are mapped to themselves.
    *
    * @param querySpecs input queries
    * @return map with the transformed query as key and the original query as value.
    */
   private Map<QuerySpec, QuerySpec> transformQueries(QuerySpec[] querySpecs) {
      Map<QuerySpec, QuerySpec> transformedQueries = new HashMap<QuerySpec, QuerySpec>();
      Map<QuerySpec, Transformer.Result<QuerySpec>> transformedQueriesResult =
            _dataTransformer.transformQueries(new ArrayList<QuerySpec>(Arrays.asList(querySpecs)));
      for(QuerySpec inputQuery : transformedQueriesResult.keySet()) {
         Transformer.Result<QuerySpec> transformedQueryResult = transformedQueriesResult.get(inputQuery);
         // Untransformed queries map to themselves, so every input query is reachable from some
         // key.
         if(transformedQueryResult.isTransformed()) {
            QuerySpec transformedQuery = transformedQueryResult.getData();
            transformedQueries.put(transformedQuery, inputQuery);
         } else {
            transformedQueries.put(inputQuery, inputQuery);
         }
      }
      return transformedQueries;
   }

   /**
    * This provides an enriched list of queries to be used to fetch result from data-adapters. The
    * enrichment is done to get 'source-properties' as part of obtaining any 'derived-properties'.
    * The map returned is keyed with enriched-query placed against a pair. The pair contains the
    * original query as first element (if not same as enriched query), and the derived property
    * data in the second.
    *
    * @param inputQueries original list of queries
    * @return map of enriched queries against pair of original-query and derived property data
    * @precondition {@code inputQueries} not null
    */
   Map<QuerySpec, Pair<QuerySpec, DerivedPropertyDataInternal>>
   enrichQueriesForDerivedProperties(QuerySpec[] inputQueries) {
      return _derivedPropertyManager.replaceDerivedWithSourcePropsInQueries(inputQueries);
   }

   /**
    * Remaps the results of the enriched queries to the original queries. Results of a query
    * that was enriched are merged against the original query.
    *
    * @param enrichedQueryResults results per enriched query
    * @param enrichedQuerySpecsMap map of enriched query as key with input query as value
    * @return results per input query
    */
   private Map<QuerySpec, ResultSetInfo> remapEnrichedQueryResults(
         Map<QuerySpec, ResultSetInfo> enrichedQueryResults,
         Map<QuerySpec, QuerySpec> enrichedQuerySpecsMap) {
      if (enrichedQueryResults == null || enrichedQueryResults.isEmpty()) {
         return new IdentityHashMap<QuerySpec, ResultSetInfo>();
      }

      Map<QuerySpec, ResultSetInfo> inputQueryResults = new IdentityHashMap<>();
      for (QuerySpec enrichedQuery : enrichedQueryResults.keySet()) {
         QuerySpec inputQuery = enrichedQuerySpecsMap.get(enrichedQuery);
         ResultSetInfo enrichedResults = enrichedQueryResults.get(enrichedQuery);

         // Merge the results of the enriched query against the original query and store them
         // under the original query.
         if(inputQuery != null && !inputQuery.equals(enrichedQuery)) {
            ResultSetInfo cleanedResults = _resultsMerger.mergeResults(inputQuery,
                  new ArrayList<ResultSetInfo>(Arrays.asList(enrichedResults)));
            inputQueryResults.put(inputQuery, cleanedResults);
         } else {
            inputQueryResults.put(enrichedQuery, enrichedResults);
         }
      }
      return inputQueryResults;
   }

   /**
    * This will remap adapter-execution-details for each adapter via appropriate query-spec
    * constructed from the given query-spec map.
    *
    * @param enrichedAdapterExecDetails DA execution details originally obtained
    * @param enrichedQuerySpecsMap map of enriched query as key with input query as value.
    * @return remapped adapter execution details
    */
   private List<DataAdapterExecutionDetails> remapEnrichedAdapterExecDetails(
         List<DataAdapterExecutionDetails> enrichedAdapterExecDetails,
         Map<QuerySpec, QuerySpec> enrichedQuerySpecsMap) {
      if(ArrayUtil.isNullOrEmpty(enrichedAdapterExecDetails)) {
         return new ArrayList<DataAdapterExecutionDetails>();
      }

      // For each DA execution details, create new query list by remapping each query
      List<DataAdapterExecutionDetails> remappedAdapterExecDetails = new ArrayList<DataAdapterExecutionDetails>();
      for(DataAdapterExecutionDetails enrichedAdapterExecDetail : enrichedAdapterExecDetails) {
         QuerySpec[] enrichedAdapterQuerySpecs = enrichedAdapterExecDetail.getQuerySpecs();
         List<QuerySpec> remappedAdapterQuerySpecs = new ArrayList<QuerySpec>();
         boolean enriched = false;
         for(QuerySpec enrichedQuery : enrichedAdapterQuerySpecs) {
            QuerySpec inputQuery = enrichedQuerySpecsMap.get(enrichedQuery);
            if(inputQuery != null && !inputQuery.equals(enrichedQuery)) {
               remappedAdapterQuerySpecs.add(inputQuery);
               enriched = true;
            } else {
               remappedAdapterQuerySpecs.add(enrichedQuery);
            }
         }

         // A new details object is built only when at least one query was replaced; otherwise the
         // original instance is reused.
         if(enriched) {
            DataAdapterExecutionDetails remappedAdapterExecDetail = new DataAdapterExecutionDetails(
               enrichedAdapterExecDetail.getDataAdapterInfo(),
               enrichedAdapterExecDetail.getInvocationId(),
               enrichedAdapterExecDetail.getElapsedTime(),
               remappedAdapterQuerySpecs.toArray(new QuerySpec[remappedAdapterQuerySpecs.size()]));
            remappedAdapterExecDetails.add(remappedAdapterExecDetail);
         } else {
            remappedAdapterExecDetails.add(enrichedAdapterExecDetail);
         }
      }
      return remappedAdapterExecDetails;
   }

   /**
    * Find and return the list of objects per-query-spec that were returned from a dynamic adapter
    * which does not allow fallback requests. This is later used to avoid asking dynamic adapters
    * again for the 'remaining-properties' of those objects.
    *
    * @precondition resultsPerQuery != null
    * @param resultsPerQuery map of results-per-querySpec returned from data-adapters
    * @return list of objects per-query-spec from dynamic adapters
    */
   private Map<QuerySpec, Set<Object>> markDynamicAdapterObjects(Map<QuerySpec, List<ResultSetInfo>> resultsPerQuery) {
      assert(resultsPerQuery != null);

      Map<QuerySpec, Set<Object>> dynamicAdapterObjectsPerQuerySpec = new HashMap<QuerySpec, Set<Object>>();
      for(Map.Entry<QuerySpec, List<ResultSetInfo>> entry : resultsPerQuery.entrySet()) {
         Set<Object> dynamicAdapterObjects = new HashSet<Object>();
         for(ResultSetInfo rsi : entry.getValue()) {
            ResultSet rs = rsi.getResultSet();
            if (rs != null && rs.items != null && rs instanceof DynamicProviderResultSet) {
               DynamicProviderResultSet drs = (DynamicProviderResultSet)rs;
               // Objects from a result set that allows fallback are not marked, so the
               // remaining-properties step may still ask dynamic adapters about them.
               if (drs.allowFallbackRequest) {
                  continue;
               }
               for(ResultItem ri : rs.items) {
                  dynamicAdapterObjects.add(ri.resourceObject);
               }
            }
         }
         QuerySpec qs = entry.getKey();
         // Every query gets an entry here, possibly an empty set.
         dynamicAdapterObjectsPerQuerySpec.put(qs, dynamicAdapterObjects);
      }
      return dynamicAdapterObjectsPerQuerySpec;
   }

   /**
    * For each query, read the results from the property providers for the data
    * required
    *
    * @param daExecutionResult given queries and their results
    * @return list of results from each of the candidate property providers
    */
   List<PropertyProvidersExecutionResult> getResultsFromPropertyProviders(
         DataAdaptersExecutionResult daExecutionResult, ExecutionProfiler profiler)
      throws InterruptedException {
      // This is the regular pass: no derived data is passed, and dynamic adapters are allowed.
      return getResultsFromPropertyProviders(daExecutionResult, false, profiler, null);
   }

   /**
    * Obtains the values of the properties required to compute derived properties from
    * the derived property providers.
    *
    * This method extracts the derived property data per query in Map format and calls the other
    * version of the same getResultsFromPropertyProviders method
    *
    * @param daExecutionResult      Result of execution on data adapters
    * @param enrichedQuerySpecsData map of enriched query spec against a pair containing
    *                               original query-spec (maybe null) and derived-property-data
    * @param profiler               our task execution profiler
    * @return List of PropertyProvidersExecutionResult
    * @throws InterruptedException
    */
   List<PropertyProvidersExecutionResult> getResultsFromDerivedPropertyProviders(
         DataAdaptersExecutionResult daExecutionResult, ExecutionProfiler profiler,
         Map<QuerySpec, Pair<QuerySpec, DerivedPropertyDataInternal>> enrichedQuerySpecsData)
               throws InterruptedException {

      Map<QuerySpec, DerivedPropertyDataInternal> derivedPropertyData =
            new HashMap<QuerySpec, DerivedPropertyDataInternal>();

      if (enrichedQuerySpecsData != null && !enrichedQuerySpecsData.isEmpty()) {
         for (QuerySpec enrichedQuery : enrichedQuerySpecsData.keySet()) {
            Pair<QuerySpec, DerivedPropertyDataInternal> enrichedQueryData =
                  enrichedQuerySpecsData.get(enrichedQuery);
            if (enrichedQueryData != null && enrichedQueryData.first != null) {
               // Unlike remapAndCollectResultsForEnrichedQueries, this map is keyed by the
               // original query. At this point the results are keyed by original queries, and the
               // private overload looks derived data up by input query.
               derivedPropertyData.put(enrichedQueryData.first, enrichedQueryData.second);
            } else {
               derivedPropertyData.put(enrichedQuery,
                     enrichedQueryData != null ? enrichedQueryData.second : null);
            }
         }
      }

      return getResultsFromPropertyProviders(
            daExecutionResult, true, profiler, derivedPropertyData);
   }

   /**
    * For each query, read the remaining properties requested from the property providers.
    *
    * <p>
    * The steps performed in order are as follows:
    * <ol>
    * <li>Fetch the ordering properties from the property providers
    * <li>Apply the result specs (sorting and paging) to the results
    * <li>Fetch the remaining properties from the property providers
    * </ol>
    * </p>
    *
    * @param daExecutionResult data-adapter-execution result
    * @param isForDerivedProperties whether the properties are fetched for derived properties
    * @param profiler time profiler
    * @param derivedPropertyDataPerQuery map of query-spec against derived-property-data
    *                                    each with the query
    * @return results from property providers
    * @throws InterruptedException
    */
   List<PropertyProvidersExecutionResult> getResultsFromPropertyProviders(
         DataAdaptersExecutionResult daExecutionResult, boolean isForDerivedProperties,
         ExecutionProfiler profiler,
         Map<QuerySpec, DerivedPropertyDataInternal> derivedPropertyDataPerQuery)
               throws InterruptedException {

      Map<QuerySpec, ResultSetInfo> inputResults = daExecutionResult.getResultsPerQuery();
      if (inputResults == null || inputResults.isEmpty()) {
         return new ArrayList<>();
      }
      List<PropertyProvidersExecutionResult> ppaExecutionResults =
            new ArrayList<PropertyProvidersExecutionResult>();

      Map<QuerySpec, ResultSetInfo> results = daExecutionResult.getResultsPerQuery();
      Set<QuerySpec> inputQueries = inputResults.keySet();
      // Property providers are looked up by the transformed query's types and property names,
      // while results stay keyed by the input query. Transformation is therefore redone over the
      // current result keys.
      Map<QuerySpec, QuerySpec> transformedQueries =
            transformQueries(inputQueries.toArray(new QuerySpec[inputQueries.size()]));

      // Execute for ordering properties alone and fetch results before processing for eventual pagination
      Object timerKey = profiler.startTimer(ORDERING_PROPERTY_TIME_LABEL);

      // Collect possible sorting candidates - queries for which there are members explicitly requested
      // for sorting
      Set<QuerySpec> queriesPendingFurtherSorting = null;
      // In derived mode this stays null, so no query is recorded for further sorting and the sort
      // step receives an empty set.
      if(!isForDerivedProperties) {
         queriesPendingFurtherSorting = new HashSet<QuerySpec>();
      }
      // Ordering properties are fetched first because the sort and page step that follows needs
      // their values. All other properties are fetched only afterwards.
      PropertyProvidersExecutionResult ppExecOrderingResults =
         getResultsFromPropertyProviders(daExecutionResult, isForDerivedProperties,
               transformedQueries, true, derivedPropertyDataPerQuery,
               queriesPendingFurtherSorting);
      ppaExecutionResults.add(ppExecOrderingResults);
      profiler.stopTimer(timerKey);

      // Sort and filter the retrieved values as retrieved from property-provider
      timerKey = profiler.startTimer(PAGE_SORT_TIME_LABEL);
      results = ResultsManager.applyResultSpecsToResults(results,
         (queriesPendingFurtherSorting != null) ? queriesPendingFurtherSorting : Collections.<QuerySpec> emptySet());
      profiler.stopTimer(timerKey);

      // Fetch all properties retrieved from property providers
      timerKey = profiler.startTimer(REMAINING_PROPERTY_TIME_LABEL);
      // This second pass has no retain set, so every property still missing is requested. Dynamic
      // adapters are then tried for whatever no provider supports, except in derived mode.
      PropertyProvidersExecutionResult ppExecResults =
            getResultsFromPropertyProviders(daExecutionResult, isForDerivedProperties,
                  transformedQueries, false, derivedPropertyDataPerQuery, null);
      ppaExecutionResults.add(ppExecResults);
      profiler.stopTimer(timerKey);
      return ppaExecutionResults;
   }

   /**
    * This method will fetch results from property providers for each of the given transformed
    * queries and merge them into {@code daExecutionResult.getResultsPerQuery()} under the
    * corresponding input query. If {@code getOnlyOrderingProps} is true, only the ordering
    * properties are fetched, and queries without ordering properties are skipped.
    *
    * <p>Unless the properties are fetched for derived properties, properties not supported by
    * any property provider are then fetched from the dynamic adapters.
    * </p>
    *
    * @param daExecutionResult result obtained from executing the query from data-adapter
    * @param transformedQueries queries transformed from input queries (for name or type transformation)
    * @param getOnlyOrderingProps whether to get only the ordering properties
    * @param derivedPropertyDataPerQuery map of query-spec against derived-property-data
    *                                    each with the query
    * @param queriesPendingFurtherSorting collects the queries needing further sorting, may be null
    * @return result of property provider execution
    * @throws InterruptedException
    */
   private PropertyProvidersExecutionResult getResultsFromPropertyProviders(
         DataAdaptersExecutionResult daExecutionResult, boolean isForDerivedProperties,
         Map<QuerySpec, QuerySpec> transformedQueries,
         boolean getOnlyOrderingProps, Map<QuerySpec, DerivedPropertyDataInternal> derivedPropertyDataPerQuery,
         Set<QuerySpec> queriesPendingFurtherSorting)
      throws InterruptedException {

      Map<QuerySpec, ResultSetInfo> inputResults = daExecutionResult.getResultsPerQuery();

      // This map is keyed by identity, so distinct input queries stay separate even when they are
      // equal by equals().
      Map<QuerySpec, PropertyProviderCallingInfo> remainingProperties =
         new IdentityHashMap<QuerySpec, PropertyProviderCallingInfo>(inputResults.size());

      List<PropertyProviderExecutionDetails> propProvidersExecDetails =
         new LinkedList<PropertyProviderExecutionDetails>();

      for(QuerySpec transformedQuery : transformedQueries.keySet()) {
         QuerySpec inputQuery = transformedQueries.get(transformedQuery);

         // Check if derived-property-data is available for this query
         DerivedPropertyDataInternal derivedPropertyData =
            (derivedPropertyDataPerQuery!=null) ?
               derivedPropertyDataPerQuery.get(inputQuery) : null;

         // Only for sort
         Set<String> orderingProperties = null;
         if(getOnlyOrderingProps) {
            // Gather names of the ordering properties for querySpec
            orderingProperties = getOrderingProperties(transformedQuery);
            // Empty means there is no explicit spec for ordering
            if(orderingProperties.isEmpty()) {
               // Queries without explicit ordering are skipped entirely in this pass. They get no
               // entry in remainingProperties, so dynamic adapters are not called for them until
               // the second pass.
               continue;
            }
         }

         // For each query, find remaining props and invoke appr provider(s). Then merge
         // the result into results corresponding to the query.
         processPropertyProviderQueryResult(inputQuery, transformedQuery, inputResults,
               remainingProperties, propProvidersExecDetails, getOnlyOrderingProps, orderingProperties,
               isForDerivedProperties, derivedPropertyData);

         // By now processPropertyProviderQueryResult has removed from orderingProperties every
         // ordering property a property provider serves. A query is recorded here only when some
         // of its ordering properties are still not served by any provider.
         if(queriesPendingFurtherSorting != null && orderingProperties != null && !orderingProperties.isEmpty()) {
            queriesPendingFurtherSorting.add(inputQuery);
         }
      }

      //
      // Invoke dynamic adapters for remaining properties not fetched from property-providers
      //
      Map<QuerySpec, ResultSetInfo> outputResults = inputResults;
      List<DataAdapterExecutionDetails> dynamicAdaptersExecDetails = null;
      // Fetch property from dynamic adapter only if we are not enriching queries for
      // derived-properties.
      if(!isForDerivedProperties) {
         DataAdaptersExecutionResult result =
            getDataFromDynamicAdaptersForRemainingProperties(inputResults,
                                                             remainingProperties,
                  daExecutionResult.getDynamicAdapterObjectsPerQuerySpec());
         outputResults = result.getResultsPerQuery();
         dynamicAdaptersExecDetails = result.getAdaptersExecutionDetails();
      }
      return new PropertyProvidersExecutionResult(outputResults,
                                                  propProvidersExecDetails,
                                                  dynamicAdaptersExecDetails);
   }

   /**
    * Invokes the relevant {@link PropertyProviderAdapter}s that provide the remaining
    * properties of the given query and merges their results into {@code inputResults}
    * under the input query. The properties not supported by any provider are noted in
    * {@code remainingProperties}.
    *
    * <p>If only ordering properties are fetched, the properties provided by the property
    * providers are removed from {@code remainingOrderingProps}.
    * </p>
    *
    * @param inputQuery original query
    * @param transformedQuery transformed query
    * @param inputResults results per input query
    * @param remainingProperties map to collect any remaining properties along with query as key
    * @param propProvidersExecDetails already existing set of exec details. The one obtained from this
    *                                 call is added to this.
    * @param getOnlyOrderingProps whether to get only the ordering properties
    * @param remainingOrderingProps the ordering properties to retain, may be null
    * @param isForDerivedProperties whether the properties are fetched for derived properties
    * @param derivedPropertyData derived property data for the query, may be null
    * @throws InterruptedException
    */
   private void processPropertyProviderQueryResult(QuerySpec inputQuery, QuerySpec transformedQuery,
                  Map<QuerySpec, ResultSetInfo> inputResults,
                  Map<QuerySpec, PropertyProviderCallingInfo> remainingProperties,
                  List<PropertyProviderExecutionDetails> propProvidersExecDetails,
                  boolean getOnlyOrderingProps, Set<String> remainingOrderingProps,
                  boolean isForDerivedProperties,
                  DerivedPropertyDataInternal derivedPropertyData)
      throws InterruptedException {

      // This result must be non-null, because getPropertyProviderSpec asserts a result with a
      // result set. Input queries come from transforming the result keys, so each one has a
      // result.
      ResultSetInfo inputResult = inputResults.get(inputQuery);

      // Fetch properties from relevant property provider(s)
      PropertyProviderSpec propertyProviderSpec =
            getPropertyProviderSpec(transformedQuery, inputResult,
                  remainingOrderingProps, isForDerivedProperties, derivedPropertyData);
      Map<PropertyProviderAdapter, PropertyProviderCallingInfo> supportedProviderInfos =
            propertyProviderSpec.supportedProviderInfos;

      int numPropProviders = supportedProviderInfos.size();
      // If property providers were found for some(remaining) properties, invoke them
      if (numPropProviders > 0) {

         //
         // Strip off ordering part from the remaining-ordering element set
         if(getOnlyOrderingProps) {
            // These are exactly the ordering properties the providers will serve. The calling
            // infos were built from property sets already narrowed to ordering properties by the
            // retain step.
            Set<String> orderingProps = getOrderingPropertiesForProviders(supportedProviderInfos);
            // Remove the properties that will be retrieved from property provider according to original
            // querySpec.
            remainingOrderingProps.removeAll(orderingProps);
            _logger.warn("Sorting on property-provider properties: " + orderingProps);
         }

         //
         // Fetching remaining properties from property-providers
         //
         Pair<List<ResultSetInfo>, List<PropertyProviderExecutionDetails>> propProvidersResult =
               invokePropertyProviders(transformedQuery, supportedProviderInfos);

         List<ResultSetInfo> ppaResults = propProvidersResult.first;
         // Capacity is one more than the provider results because the existing adapter result goes
         // first. The merge receives the adapter result followed by the provider results.
         List<ResultSetInfo> resultsToBeMerged = new ArrayList<ResultSetInfo>(ppaResults.size() + 1);
         resultsToBeMerged.add(inputResult);
         resultsToBeMerged.addAll(ppaResults);

         ResultSetInfo mergedResult = _resultsMerger.mergeResults(inputQuery,
               resultsToBeMerged);

         // Add in put for the input query from merged result
         inputResults.put(inputQuery, mergedResult);

         List<PropertyProviderExecutionDetails> detailsFromProviders = propProvidersResult.second;
         if(detailsFromProviders != null && detailsFromProviders.size() > 0) {
            // Need to override data if query is for derived-properties
            if(isForDerivedProperties && derivedPropertyData != null) {
               // These details are replaced by copies that carry the source property names per
               // type, since in this mode the providers served source properties of derived ones.
               detailsFromProviders =
                  asDerivedPropProviderExecDetails(detailsFromProviders,
                        derivedPropertyData.getSourcePropertyNamesByType());
            }
            propProvidersExecDetails.addAll(detailsFromProviders);
         }
      }

      // Note the remaining input query if any. The unsupported objects and properties
      // are later fetched from dynamic adapters.
      remainingProperties.put(inputQuery, propertyProviderSpec.unsupportedProviderInfo);
   }


   /**
    * Converts the given property-provider execution details into execution details for
    * derived properties, using the given source property names per type.
    *
    * @param propProvExecDetails output of various property-provider adapter execution
    * @param sourcePropertyNamesByType map of type against list of source property names for that
    *                                  type
    * @return overridden output
    */
   private static List<PropertyProviderExecutionDetails> asDerivedPropProviderExecDetails(
         List<PropertyProviderExecutionDetails> propProvExecDetails, Map<String, List<String>> sourcePropertyNamesByType) {
      List<PropertyProviderExecutionDetails> newExecDetails =
            new ArrayList<PropertyProviderExecutionDetails>(propProvExecDetails.size());
      for(PropertyProviderExecutionDetails execDetails : propProvExecDetails) {
         newExecDetails.add(
               DerivedPropertyProviderExecutionDetails.copyOf(execDetails, sourcePropertyNamesByType));
      }
      return newExecDetails;
   }


   /**
    * Returns the set of all the ordering properties for the
    * given query.
    *
    * @param query the query
    * @return set of ordering properties.
    * @precondition a non null query
    */
   private static Set<String> getOrderingProperties(QuerySpec query) {
      assert query != null;

      // This returns a fresh, mutable HashSet when there are ordering properties, and an immutable
      // empty set otherwise. Callers treat an empty set as meaning no explicit ordering.
      if (query.resultSpec != null && query.resultSpec.order != null
            && !ArrayUtil.isNullOrEmpty(query.resultSpec.order.orderingProperties)) {
         OrderingPropertySpec[] orderingPropertySpecs = query.resultSpec.order.orderingProperties;
         Set<String> orderingProperties = new HashSet<String>();
         for (OrderingPropertySpec orderingSpec : orderingPropertySpecs) {
            if (orderingSpec != null && orderingSpec.propertyNames != null) {
               String[] orderingProps = orderingSpec.propertyNames;
               for (String orderingProperty : orderingProps) {
                  orderingProperties.add(orderingProperty);
               }
            }
         }
         return orderingProperties;
      }

      return Collections.<String>emptySet();
   }

   /**
    * Collects the names of the ordering properties found in the
    * given map.
    *
    * @param supportedProviderInfos map of supported property providers against their calling info
    */
   private static Set<String> getOrderingPropertiesForProviders(
         Map<PropertyProviderAdapter, PropertyProviderCallingInfo> supportedProviderInfos) {

      if(supportedProviderInfos == null) {
         return Collections.emptySet();
      }

      Set<String> orderingPropsForProviders = new HashSet<String>();
      // Find ordering properties for input query to fetch from property providers
      for (PropertyProviderAdapter adapter : supportedProviderInfos.keySet()) {
         PropertyProviderCallingInfo callingInfo = supportedProviderInfos.get(adapter);
         if (callingInfo == null) {
            continue;
         }
         Set<PropertySpec> propertySpecs = callingInfo.propertySet;
         extractPropertyNames(propertySpecs, orderingPropsForProviders);
      }

      return orderingPropsForProviders;
   }

   private static void extractPropertyNames(Set<PropertySpec> propertySpecs,
         Set<String> orderingPropsForProviders) {
      if (propertySpecs == null) {
         return;
      }

      for (PropertySpec propSpec : propertySpecs) {
         if (propSpec == null) {
            continue;
         }

         String[] propNames = propSpec.propertyNames;
         for (String propName : propNames) {
            if (propName != null) {
               orderingPropsForProviders.add(propName);
            }
         }
      }
   }

   private Pair<List<ResultSetInfo>, List<PropertyProviderExecutionDetails>>
   invokePropertyProviders(QuerySpec query,
                           Map<PropertyProviderAdapter, PropertyProviderCallingInfo> supportedProviderInfos)
      throws InterruptedException {

      int numPropProviders = supportedProviderInfos.size();
      assert numPropProviders > 0 : "There should be at least one property provider";

      List<Callable<PropertyProviderExecutionResult>> tasks =
         new ArrayList<Callable<PropertyProviderExecutionResult>>(numPropProviders);
      List<PropertyProviderAdapter> propertyProviders =
         new ArrayList<PropertyProviderAdapter>(numPropProviders);
      // Execute relevant property providers
      for(final PropertyProviderAdapter propertyProvider : supportedProviderInfos.keySet()) {
         propertyProviders.add(propertyProvider);

         PropertyProviderCallingInfo propProviderCallingInfo =
            supportedProviderInfos.get(propertyProvider);

         // The arrays are taken from the sets now, before the task runs on an executor thread.
         final Object[] objectSet = propProviderCallingInfo.objectSet.toArray(EMPTY_OBJECTS);
         final PropertySpec[] propSpecForRemainingProps =
            propProviderCallingInfo.propertySet.toArray(EMPTY_PROP_SPECS);
         final DerivedPropertyData derivedPropertyData = propProviderCallingInfo.derivedPropertyData;

         Callable<PropertyProviderExecutionResult> task =
            new Callable<PropertyProviderExecutionResult>() {
               @Override
               public PropertyProviderExecutionResult call() {
                  ExecutionProfiler profiler = SessionUtil.getExecutionProfiler();
                  PropertyProviderExecutionResult ppResult =
                     getResultFromPropertyProvider(query, propertyProvider, objectSet,
                           propSpecForRemainingProps, derivedPropertyData);
                  // Set the name of the requested query on output for better matching
                  ppResult.result.getResultSet().queryName = query.name;
                  // Record total elapsed time at the property provider level
                  profiler.putExecutionTime(toString(), ppResult.details.getElapsedTime());
                  return ppResult;
               }
               @Override
               public String toString() {
                  return "Property provider " + propertyProvider;
               }
            };
         tasks.add(task);
      }

      // Invoke property providers and get their results
      List<PropertyProviderExecutionResult> ppResults =
         executeProperyProviderTasks(propertyProviders, tasks, query);

      List<PropertyProviderExecutionDetails> execDetails =
         new ArrayList<PropertyProviderExecutionDetails>(numPropProviders);
      List<ResultSetInfo> resultsFromProviders = new ArrayList<ResultSetInfo>(numPropProviders);
      for(PropertyProviderExecutionResult ppResult : ppResults) {
         resultsFromProviders.add(ppResult.result);
         execDetails.add(ppResult.details);
      }

      return new Pair<List<ResultSetInfo>,List<PropertyProviderExecutionDetails>>(resultsFromProviders, execDetails);
   }

   /**
    * Executes the given property provider tasks while associating
    * any returned exceptions with the relevant property providers.
    */
   private List<PropertyProviderExecutionResult>
   executeProperyProviderTasks(List<PropertyProviderAdapter> propertyProviders,
                               List<Callable<PropertyProviderExecutionResult>> tasks,
                               QuerySpec query)
      throws InterruptedException {

      assert propertyProviders != null && tasks != null;
      assert propertyProviders.size() == tasks.size();

      List<ExecutorUtil.TaskResult<PropertyProviderExecutionResult>> taskResults =
         _taskExecutor.executeTasks(tasks);

      List<PropertyProviderExecutionResult> executionResults =
         new ArrayList<PropertyProviderExecutionResult>(taskResults.size());

      // Result i is paired with provider i. This relies on executeTasks returning results in task
      // order and on both lists having been built in step.
      for (int i = 0; i < taskResults.size(); i++) {
         ExecutorUtil.TaskResult<PropertyProviderExecutionResult> taskResult = taskResults.get(i);
         PropertyProviderExecutionResult executionResult = null;
         Exception taskException = taskResult.getException();
         if (taskException != null) {
            PropertyProviderAdapter propertyProvider = propertyProviders.get(i);
            taskException = processPropertyProviderTaskException(propertyProvider, taskException);
            ResultSetInfo resultSet = ResultSetInfo.createErrorResult(taskException);
            // A failed task yields an error result with null details. The caller passes those null
            // details on into the execution-details lists.
            executionResult = new PropertyProviderExecutionResult(resultSet, null);
         } else {
            executionResult = taskResult.getResult();
         }
         executionResults.add(executionResult);
      }
      return executionResults;
   }

   private Exception processPropertyProviderTaskException(PropertyProviderAdapter propertyProvider,
                                                          Exception taskException) {
      // Translate timeout errors into DataServiceException
      if (!(taskException instanceof TimeoutException)) {
         return taskException;
      }
      String propertyProviderName = Utils.renderPropertyProvider(propertyProvider);
      // The message is filled with the provider name and the task timeout in seconds.
      String msg = String.format(Utils.getLocalizedString("error.propertyProviderTimeout"),
            propertyProviderName, _taskExecutor.getTaskTimeoutInSecs());
      return new DataServiceException(msg, taskException);
   }

   /**
    * Given the objects and props for which the results are
    * required, create an appropriate query per querySpec which was present in input. This
    * also returns the map of new-queries (which are constructed from given input results)
    * to the corresponding querySpec from which it is constructed.
    *
    * This method also adds a name to all query specs created: in the following format:
    * <pre>
    *   remaining-property-{input-query-name}
    * </pre>.
    *
    * @param propertiesPerQuerySpec remaining objects and properties per input query
    * @return returns map of new query spec to corresponding input query spec
    * @precondition {@code propertiesPerQuerySpec != null}
    */
   private Map<QuerySpec, QuerySpec> createQueryForRemainingProperties(
         Map<QuerySpec, PropertyProviderCallingInfo> propertiesPerQuerySpec) {

      Map<QuerySpec, QuerySpec> result = new HashMap<QuerySpec, QuerySpec>();

      for (Map.Entry<QuerySpec, PropertyProviderCallingInfo> entry : propertiesPerQuerySpec.entrySet()) {
         QuerySpec qs = entry.getKey();
         PropertyProviderCallingInfo info = entry.getValue();
         QuerySpec queryForRemainingProperties =
            createQueryForRemainingProperties(info.objectSet, info.propertySet);
         if (queryForRemainingProperties == null) {
            // no need to query data adapters if there are no objects or properties to fetch
            continue;
         }

         // A null input-query name yields the name "remaining-property-null".
         queryForRemainingProperties.name = "remaining-property-" + qs.name;
         result.put(queryForRemainingProperties, qs);
      }
      return result;
   }

   /**
    * Creates a query spec that contains a constraint matching objects
    * in object set and asks for the properties in the property specs
    * that have property names.
    *
    * @param objectSet objects to match
    * @param propSpecs property specs to request
    * @return the query, or null if there is nothing to query
    * @precondition objectSet and propSpecs both should not be null
    */
   private QuerySpec createQueryForRemainingProperties(Set<Object> objectSet, Set<PropertySpec> propSpecs) {

      if(objectSet.isEmpty()) {
         return null;
      }

      if(propSpecs.isEmpty()) {
         return null;
      }

      Collection<PropertySpec> propertySpecs =
         CollectionUtil.filter(propSpecs, new Predicate<PropertySpec>() {
            @Override
            public boolean evaluate(PropertySpec propSpec) {
               // Specs with null or empty property names are dropped. If none remain, no query is
               // built.
               return !ArrayUtil.isNullOrEmpty(propSpec.propertyNames);
            }
         });
      if(propertySpecs.isEmpty()) {
         return null;
      }

      List<Constraint> nestedConstraints = new ArrayList<Constraint>();
      for (Object ref : objectSet) {
         ObjectIdentityConstraint oc = new ObjectIdentityConstraint();
         oc.target = ref;
         nestedConstraints.add(oc);
      }
      if (nestedConstraints.isEmpty()) {
         return null;
      }

      CompositeConstraint compConstraint = new CompositeConstraint();
      // An OR of identity constraints matches any object in the set. For example, three objects
      // give three nested constraints, and an object is selected if any one of them matches.
      compConstraint.conjoiner = Conjoiner.OR;
      compConstraint.nestedConstraints = nestedConstraints.toArray(EMPTY_CONSTRAINTS);

      ResourceSpec rSpec = new ResourceSpec();
      rSpec.propertySpecs = propertySpecs.toArray(EMPTY_PROP_SPECS);
      rSpec.constraint = compConstraint;

      QuerySpec querySpec = new QuerySpec();
      querySpec.resourceSpec = rSpec;
      // The empty result spec and options mean no ordering or paging is applied to the
      // remaining-properties query.
      querySpec.resultSpec = new ResultSpec();
      querySpec.options = new HashMap<String, Object>();

      return querySpec;
   }

   /**
    * Determines the property providers that should be invoked for retrieving the property
    * values that are missing from each object in the result set. The returned data value
    * contains a map between the property provider selected and the objects and properties
    * that must be fetched from that provider. Additionally, it contains such information
    * for the properties for which no matching property providers have been found.
    *
    * <p>If {@code retainProperties} is not null, only those of the missing properties
    * are considered.
    * </p>
    */
   private PropertyProviderSpec getPropertyProviderSpec(QuerySpec query, ResultSetInfo result,
                                                        Set<String> retainProperties,
                                                        boolean isForDerivedProperties,
                                                        DerivedPropertyData derivedPropertyData) {
      assert query != null && query.resourceSpec != null;
      assert result != null && result.getResultSet() != null;

      PropertyProviderSpec propertyProviderSpec = new PropertyProviderSpec();
      ResultDirectory directory = new ResultDirectory(_metadataRegistry, query, result);
      if (!directory.hasRemainingProperties()) {
         return propertyProviderSpec;
      }

      Map<String, Set<Object>> objectsPerType = directory.getEnumeratedObjects();
      if (objectsPerType.isEmpty()) {
         return propertyProviderSpec;
      }

      // Find all missing props for each type and use the repository to
      // lookup one or more property providers for those props
      for (String type : objectsPerType.keySet()) {
         Set<Object> objetSet = objectsPerType.get(type);
         if(objetSet.isEmpty()) {
            continue;
         }

         Set<String> remainingProperties = directory.getRemainingPropertiesFor(type);
         if(retainProperties != null) {
            // In the ordering pass, only the query's ordering properties are kept.
            remainingProperties.retainAll(retainProperties);
         }
         if(remainingProperties.isEmpty()) {
            continue;
         }

         // Query repository to find property providers for a given type and set properties.
         Collection<PropertyProviderInfo> propProviderInfos = null;
         // In derived mode, derived-property providers are consulted instead.
         if(!isForDerivedProperties) {
            propProviderInfos =
               _dataAdapterRegistry.getPropertyProviders(type, remainingProperties);
         } else {
            propProviderInfos =
               _dataAdapterRegistry.getDerivedPropertyProviders(type, remainingProperties);
         }

         // This is a copy, so subtracting provider coverage leaves remainingProperties unchanged.
         Set<String> unsupportedProperties = new HashSet<String>(remainingProperties);
         // Mark which property provider(s) needs to be invoked
         for(PropertyProviderInfo propProviderInfo : propProviderInfos) {
            PropertyProviderAdapter propProvider = propProviderInfo.propertyProvider;
            PropertyProviderCallingInfo propProviderCallingInfo =
               propertyProviderSpec.supportedProviderInfos.get(propProvider);
            if (propProviderCallingInfo == null) {
               propProviderCallingInfo = new PropertyProviderCallingInfo();
               propertyProviderSpec.supportedProviderInfos.put(propProvider, propProviderCallingInfo);
            }
            // A provider serving several types gets a single calling info. Its object set collects
            // objects of all those types, with one property spec per type.
            propProviderCallingInfo.objectSet.addAll(objetSet);
            Set<String> providedProperties = propProviderInfo.providedProperties;
            PropertySpec propSpecForSupportedRemainingProps =
                  getPropertySpec(directory, type, propProviderInfo.providedProperties);
            propProviderCallingInfo.propertySet.add(propSpecForSupportedRemainingProps);
            // Every provider for this query receives the same derived-property data.
            propProviderCallingInfo.derivedPropertyData = derivedPropertyData;

            // Properties provided by this provider are no longer unsupported
            unsupportedProperties.removeAll(providedProperties);
         }

         // If there are some unsupported properties then note them for later
         if (!unsupportedProperties.isEmpty()) {
            PropertyProviderCallingInfo unsupportedProviderInfo =
               propertyProviderSpec.unsupportedProviderInfo;
            unsupportedProviderInfo.objectSet.addAll(objetSet);
            PropertySpec propSpecForUnsupportedRemainingProps =
               getPropertySpec(directory, type, unsupportedProperties);
            unsupportedProviderInfo.propertySet.add(propSpecForUnsupportedRemainingProps);
            unsupportedProviderInfo.derivedPropertyData = derivedPropertyData;
         }
      }

      return propertyProviderSpec;
   }

   private static PropertySpec getPropertySpec(ResultDirectory directory, String type, Set<String> props) {
      ParameterSpec[] params = directory.getParametersFor(props).toArray(EMPTY_PARAMETER_SPECS);
      String[] providedProps = props.toArray(EMPTY_STRINGS);
      return Utils.newPropertySpec(type, providedProps, params);
   }

   /**
    * Get the values for the supplied properties (missing properties) from those
    * objects on which those values are needed by invoking the dynamic adapters.
    *
    * <p>The {@code remainingProperties} input contains, per query, the objects and
    * properties which no property provider supports. Objects already returned by
    * dynamic adapters are not queried again.
    */
   private DataAdaptersExecutionResult
   getDataFromDynamicAdaptersForRemainingProperties(
                                                    Map<QuerySpec, ResultSetInfo> inputResults,
                                                    Map<QuerySpec, PropertyProviderCallingInfo> remainingProperties,
                                                    Map<QuerySpec, Set<Object>> dynamicAdapterObjectsPerQuerySpec)
      throws InterruptedException {

      // Each early return hands back the results unchanged, with null dynamic-adapter execution
      // details.
      if (remainingProperties.isEmpty()) {
         DataAdaptersExecutionResult results = new DataAdaptersExecutionResult(inputResults, null);
         return results;
      }

      if (inputResults.isEmpty()) {
         DataAdaptersExecutionResult results = new DataAdaptersExecutionResult(inputResults, null);
         return results;
      }

      Collection<DataAdapterInfo> dynamicAdapters =
            _dataAdapterRegistry.getDynamicAdapters();

      int numAdapters = dynamicAdapters.size();
      if (numAdapters == 0) {
         DataAdaptersExecutionResult results = new DataAdaptersExecutionResult(inputResults, null);
         return results;
      }

      // Only properties not returned from dynamic adapter should be force-fetched.
      // Filter object set for each prop-spec from remaining-properties, such that
      // it does not contain any object from the dynamic-adapter-retrieved-objects for
      // corresponding query-spec.
      filterDynamicAdapterRetrievedObjects(remainingProperties, dynamicAdapterObjectsPerQuerySpec);

      Map<QuerySpec, QuerySpec> queriesForRemainingProperties =
            createQueryForRemainingProperties(remainingProperties);

      if (queriesForRemainingProperties.isEmpty()) {
         DataAdaptersExecutionResult results = new DataAdaptersExecutionResult(inputResults, null);
         return results;
      }

      Set<QuerySpec> allQueries = queriesForRemainingProperties.keySet();
      // Only queries accepted by Utils.containsNonExplicitType are sent to dynamic adapters. If
      // none qualify, results come back unchanged.
      QuerySpec[] queryBatch = getQueriesAppropriateForDynamicAdapters(allQueries);
      if (queryBatch.length == 0) {
         // if no queries are found that are appropriate for dynamic adapters
         DataAdaptersExecutionResult results = new DataAdaptersExecutionResult(inputResults, null);
         return results;
      }

      // Execute the adapters and obtain results and execution details
      List<Callable<DataAdaptersExecutionResult>> tasks =
            new ArrayList<>(dynamicAdapters.size());
      List<DataAdapterUtil.DataAdapterQueryBatch> daQueryBatches =
         new ArrayList<DataAdapterUtil.DataAdapterQueryBatch>(dynamicAdapters.size());
      // Every dynamic adapter receives the whole batch as one task. daQueryBatches is kept
      // parallel to tasks.
      for (DataAdapterInfo daInfo : dynamicAdapters) {
         Callable<DataAdaptersExecutionResult> task =
            DataAdapterUtil.createAdapterTask(daInfo, queryBatch, "Dynamic adapter");
         tasks.add(task);

         daQueryBatches.add(new DataAdapterUtil.DataAdapterQueryBatch(daInfo, queryBatch));
      }

      List<DataAdaptersExecutionResult> results =
         DataAdapterUtil.executeAdapterTasks(_taskExecutor, daQueryBatches, tasks);
      DataAdaptersExecutionResult mergedResults =
         mergeDataAdapterResults(inputResults, queriesForRemainingProperties, results);

      return mergedResults;
   }

   /**
    * Filter object set for each prop-spec from remaining-properties, such that
    * it does not contain any object from the dynamic-adapter-retrieved-objects for
    * corresponding query-spec.
    *
    * @param remainingProperties map containing the remaining objects and properties per query-spec
    * @param dynamicAdapterObjectsPerQuerySpec map of query-spec against set of objects that are present
    *                                          in results obtained from dynamic-adapters
    */
   private void filterDynamicAdapterRetrievedObjects(
         Map<QuerySpec, PropertyProviderCallingInfo> remainingProperties,
         Map<QuerySpec, Set<Object>> dynamicAdapterObjectsPerQuerySpec) {
      if(dynamicAdapterObjectsPerQuerySpec == null) {
         return;
      }
      for(Map.Entry<QuerySpec, PropertyProviderCallingInfo> entry : remainingProperties.entrySet()) {
         QuerySpec qs = entry.getKey();
         Set<Object> dynamicAdapterObjects = dynamicAdapterObjectsPerQuerySpec.get(qs);

         PropertyProviderCallingInfo info = entry.getValue();
         if (dynamicAdapterObjects != null) {
            info.objectSet.removeAll(dynamicAdapterObjects);
         }
      }
   }

   private QuerySpec[] getQueriesAppropriateForDynamicAdapters(Collection<? extends QuerySpec> queries) {
      assert queries != null;
      if (queries.isEmpty()) {
         return EMPTY_QUERY_SPECS;
      }
      // The list is created only once a qualifying query is found.
      List<QuerySpec> queriesForDynamicAdapters = null;
      for (QuerySpec query : queries) {
         if (Utils.containsNonExplicitType(query, _metadataRegistry)) {
            if (queriesForDynamicAdapters == null) {
               queriesForDynamicAdapters = new ArrayList<QuerySpec>(queries.size());
            }
            queriesForDynamicAdapters.add(query);
         }
      }
      if (queriesForDynamicAdapters == null || queriesForDynamicAdapters.isEmpty()) {
         return EMPTY_QUERY_SPECS;
      }
      QuerySpec[] result = queriesForDynamicAdapters.toArray(new QuerySpec[queriesForDynamicAdapters.size()]);
      return result;
   }

   private DataAdaptersExecutionResult mergeDataAdapterResults(
                                 Map<QuerySpec, ResultSetInfo> inputResults,
                                 Map<QuerySpec, QuerySpec> queriesForRemainingProperties,
                                 List<DataAdaptersExecutionResult> execResults) {

      List<DataAdapterExecutionDetails> allExecDetails =
            new LinkedList<DataAdapterExecutionDetails>();

      for (DataAdaptersExecutionResult execResult : execResults) {
         Map<QuerySpec, ResultSetInfo> resultsForRemainingProperties = execResult.getResultsPerQuery();
         if (resultsForRemainingProperties == null) {
            _logger.info("resultsForRemainingProperties is null.");
            continue;
         }
         for (QuerySpec queryForRemainingProps : resultsForRemainingProperties.keySet()) {
            // The generated query is mapped back to the input query whose results it extends. The
            // original result goes first in the merge, followed by the remaining-property result.
            QuerySpec originalQuery = queriesForRemainingProperties.get(queryForRemainingProps);
            List<ResultSetInfo> results = new ArrayList<>();
            ResultSetInfo originalInputResult = inputResults.get(originalQuery);
            results.add(originalInputResult);
            ResultSetInfo resultForRemainingProperties =
                  resultsForRemainingProperties.get(queryForRemainingProps);
            // A dynamic-adapter failure for remaining properties is logged and then cleared. The
            // merged result for the original query then does not become an error; those properties
            // are simply absent.
            if(resultForRemainingProperties.getResultSet().error != null) {
               logInabilityToRetrieveRemainingProperties(queryForRemainingProps);
               resultForRemainingProperties.getResultSet().error = null;
            }
            // Mark the total to zero as we are not interested in these counts
            resultForRemainingProperties.getResultSet().totalMatchedObjectCount = 0;

            results.add(resultForRemainingProperties);
            ResultSetInfo mergedResult =
                  _resultsMerger.mergeResults(originalQuery, results);

            // Add in put for the input query from merged result
            inputResults.put(originalQuery, mergedResult);
         }

         List<DataAdapterExecutionDetails> execDetails =
               execResult.getAdaptersExecutionDetails();
         if (execDetails != null && execDetails.size() > 0) {
            allExecDetails.addAll(execDetails);
         }
      }

      // This returns the same map that was passed in, now holding the merged results.
      return new DataAdaptersExecutionResult(inputResults, allExecDetails);
   }

   private static void logInabilityToRetrieveRemainingProperties(QuerySpec query) {
      if(query == null || query.resourceSpec == null || query.resourceSpec.propertySpecs == null) {
         return;
      }
      StringBuilder messageBuilder = new StringBuilder();
      messageBuilder.append("Cannot retrieve remaining properties: [");
      for(PropertySpec propSpec : query.resourceSpec.propertySpecs) {
         for(int i = 0; i < propSpec.propertyNames.length; i++) {
            String propName = propSpec.propertyNames[i];
            if(i > 0) {
               messageBuilder.append(",");
            }
            messageBuilder.append(propName);
         }
      }
      messageBuilder.append("]");
      messageBuilder.append(" from dynamic-adpater");
      _logger.warn(messageBuilder.toString());
   }

   /**
    * Invoke the given property provider and return its result.
    */
   private static PropertyProviderExecutionResult getResultFromPropertyProvider(QuerySpec querySpec,
                                          PropertyProviderAdapter propertyProvider,
                                          Object[] objectSet,
                                          PropertySpec[] propSpecForRemainingProps,
                                          DerivedPropertyData derivedPropertyData) {

      // The following will setup logging for property provider
      ViseDsLogConfigurator.ViseDsLogContext logContext =
         ViseDsLogConfigurator.onPropertyProviderStart(querySpec, propertyProvider);
      try {
         // Elapsed time covers only the provider call, measured in wall-clock milliseconds.
         long startMillis = System.currentTimeMillis();
         // Invoke property provider, which returns data for remaining property or exception
         ResultSetInfo resultFromProvider =
            getDataFromPropertyProvider(propertyProvider, objectSet, propSpecForRemainingProps,
               derivedPropertyData);
         long elapsedTime = System.currentTimeMillis() - startMillis;

         PropertyProviderExecutionDetails execDetails =
            new PropertyProviderExecutionDetails(propertyProvider, logContext.getInvocationId(),
                  elapsedTime, querySpec, propSpecForRemainingProps);

         return new PropertyProviderExecutionResult(resultFromProvider, execDetails);
      } finally {
         // The log context is closed on every path, including when the provider throws.
         logContext.close();
      }
   }

   /**
    * Return data obtained from the given property provider. If the invocation fails, the failure
    * is noted against result for returning to the caller.
    */
   private static ResultSetInfo getDataFromPropertyProvider(
                                  PropertyProviderAdapter propertyProvider,
                                  Object[] objectSet,
                                  PropertySpec[] propSpecForRemainingProps,
                                  DerivedPropertyData derivedPropertyData) {
      ResultSetInfo resultFromProvider = null;
      PropertyRequestSpec propertyRequest = new PropertyRequestSpec();
      propertyRequest.objects = objectSet;
      propertyRequest.properties = propSpecForRemainingProps;
      propertyRequest.derivedPropertyData = derivedPropertyData;
      // Capture the returned result or the error set
      try {
         ResultSet outputResult = propertyProvider.getProperties(propertyRequest);
         // A null result from the provider counts as an empty result, not an error.
         if (outputResult != null) {
            // Mark total matched object count to zero, since property providers only
            // enrich the objects passed to them.
            outputResult.totalMatchedObjectCount = 0;
            resultFromProvider = ResultSetInfo.getResultSetInfo(outputResult, true);
         } else {
            resultFromProvider = ResultSetInfo.newEmptyResultSetInfo();
         }
      } catch (Exception ex) {
         resultFromProvider = ResultSetInfo.createErrorResult(ex);
      } catch (AssertionError er) {
         Exception translated = new IllegalStateException(
               String.format("Property provider adapter [%s] failed with internal assertion error " +
                             "with message `%s'.", propertyProvider, er.getMessage()), er);
         resultFromProvider = ResultSetInfo.createErrorResult(translated);
      }
      return resultFromProvider;
   }

   /**
    * Gracefully shut down the task threads.
    */
   void shutdown() {
      _taskExecutor.shutdown();
   }

   /**
    * Private object to store all relevant information about
    * a property provider - the objects and property set for which
    * the property provider should be invoked and optional derived-property-data
    * to be sent along.
    */
   private static class PropertyProviderCallingInfo {
      /**
       * These are hash sets, so an object or property spec added for several types or providers
       * appears only once.
       */
      final Set<Object> objectSet  = new HashSet<Object>();
      final Set<PropertySpec> propertySet = new HashSet<PropertySpec>();
      DerivedPropertyData derivedPropertyData;
   }

   /**
    * Private object to store result from execution with
    * optional details. The details are null if result is
    * synthesized (e.g. because of an error in provider).
    */
   private static class PropertyProviderExecutionResult {
      /**
       * Null details mean the result was synthesized from a task failure.
       */
      final ResultSetInfo result;
      final PropertyProviderExecutionDetails details;
      PropertyProviderExecutionResult(ResultSetInfo result,
                                      PropertyProviderExecutionDetails details) {
         super();
         assert result != null;
         this.result = result;
         this.details = details;
      }
   }

   /**
    * Private object to store all relevant information about
    * property providers that can cater to the properties in the
    * given querySpec. It is managed in 2 different elements
    * to make processing easy later:
    * 1. supportedProviderInfos: map of property provider
    *    against corresponding calling-info, in the registry's order (of two
    *    providers of one property, the first registered one's value is kept)
    * 2. unsupportedProviderInfo: objects and properties for which
    *    no property provider was found
    */
   private static class PropertyProviderSpec {
      final Map<PropertyProviderAdapter, PropertyProviderCallingInfo> supportedProviderInfos =
         new LinkedHashMap<PropertyProviderAdapter, PropertyProviderCallingInfo>();
      /**
       * This single info gathers the objects and properties of every type that no provider
       * supports.
       */
      final PropertyProviderCallingInfo unsupportedProviderInfo =
            new PropertyProviderCallingInfo();
   }
}
