package com.vmware.vise.data.query.impl;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.DataServiceException;
import com.vmware.vise.data.query.DerivedPropertyDataInternal;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.internal.profiling.ProfilingUtil;
import com.vmware.vise.data.query.internal.profiling.ViseDsLogConfigurator;
import com.vmware.vise.data.query.transform.TransformUtil;
import com.vmware.vise.data.query.transform.Transformer;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vise.metadata.ObjectModelProviderRegistryInternal;
import com.vmware.vise.metadata.impl.MetadataServiceRegistryInternal;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.Pair;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.profiling.ExecutionProfiler;
import com.vmware.vise.util.profiling.ExecutionProfilerImpl;
import com.vmware.vise.util.session.SessionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the DataService interface.
 */
public class DataServiceImpl implements DataService {

   private static final Logger _logger = LoggerFactory.getLogger(DataServiceImpl.class);
   private final DataManager _dataManager;
   private final DataServiceExtensionRegistryInternal _adapterRegistry;
   private final MetadataServiceRegistryInternal _metadataRegistry;

   /** Prefix of profiling timer labels related to the data service. */
   private static final String DATA_SERVICE_PREFIX = "dataService.";
   /** Profiling timer label for the data service total time. */
   private static final String DATA_SERVICE_TOTAL_TIME_LABEL =
      DATA_SERVICE_PREFIX + "totalTime";
   /** Profiling timer label for the query batch reduction time. */
   private static final String QUERY_BATCH_REDUCTION_TIME_LABEL =
         DATA_SERVICE_PREFIX + "queryBatchReduction";
   /** Profiling timer label for the query enrichment time. */
   private static final String QUERY_ENRICHMENT_TIME_LABEL =
         DATA_SERVICE_PREFIX + "queryEnrichment";
   /** Profiling timer label for the data adapter total time. */
   private static final String DATA_ADAPTER_TIME_LABEL =
      DATA_SERVICE_PREFIX + "dataAdapters";
   /** Profiling timer label for the property provider adapter total time. */
   private static final String PROPERTY_PROVIDER_ADAPTER_TIME_LABEL =
      DATA_SERVICE_PREFIX + "propertyProviderAdapters";
   /**
    * Profiling timer label for the derived property provider
    * adapter total time.
    */
   private static final String DERIVED_PROPERTY_PROVIDER_ADAPTER_TIME_LABEL =
         DATA_SERVICE_PREFIX + "derivedPropertyProviderAdapters";
   /**
    * Profiling timer label for the remap enriched query total time.
    */
   private static final String REMAP_ENRICHED_QUERY_TIME_LABEL =
         DATA_SERVICE_PREFIX + "remapEnrichedQuery";

   /** Profiling timer label for the formatting total time. */
   private static final String FORMATTING_TIME_LABEL =
      DATA_SERVICE_PREFIX + "formatting";
   /** Profiling timer label for the result ordering total time. */
   private static final String RESULT_ORDERING_TIME_LABEL =
      DATA_SERVICE_PREFIX + "resultOrdering";
   /**
    * This attribute is put in HttpServletRequest to get the
    * current data service call ID.
    */
   private static final String DATA_SERVICE_CALL_COUNTER = "dataServiceCallCounter";

   private final FormattingResultTransformer _formattingResultTransformer;
   private final List<Class<? extends BatchedQueryReducer>> _reducerClasses;
   private final boolean _enableProfiling;
   private final Long _dataRetrievalTimeoutInMillis;

   /**
    * Constructor.
    *
    * @param adapterRegistry adapter registry
    * @param metadataRegistry metadata registry
    * @param objectModelProviderRegistry model provider registry
    * @param objectReferenceService object reference service
    * @param querySpecBuilder query spec builder
    * @param subTypeResolver part of a workaround for a weakness in type
    * system, if there is not best match for a type in a model then no data
    * service adapter can be associated with an annotated method that returns
    * that result type. Instead a super type must be selected so that the
    * Framework Data Service has an adapter to use
    * @param reducerClassNames class names of batch reducers
    * @param enableProfiling whether to enable profiling
    * @param dataRetrievalTimeoutInMillis the data retrieval timeout in milliseconds
    */
   public DataServiceImpl(DataServiceExtensionRegistryInternal adapterRegistry,
                          MetadataServiceRegistryInternal metadataRegistry,
                          ObjectModelProviderRegistryInternal objectModelProviderRegistry,
                          ObjectReferenceService objectReferenceService,
                          QuerySpecBuilder querySpecBuilder,
                          SubTypeResolver subTypeResolver,
                          List<String> reducerClassNames,
                          boolean enableProfiling,
                          long dataRetrievalTimeoutInMillis) {
      ValidationUtil.paramsNotNull(adapterRegistry, metadataRegistry,
            objectReferenceService);
      // The adapter registry is handed to QueryUtil before the transformer and the data manager
      // are built.
      QueryUtil.setDataServiceExtensionRegistry(adapterRegistry);
      _adapterRegistry = adapterRegistry;
      _metadataRegistry = metadataRegistry;
      _formattingResultTransformer =
         new FormattingResultTransformer(metadataRegistry, objectReferenceService);
      _dataRetrievalTimeoutInMillis = dataRetrievalTimeoutInMillis;
      _dataManager = new DataManager(adapterRegistry, metadataRegistry,
            objectModelProviderRegistry, objectReferenceService,
            querySpecBuilder, subTypeResolver, _dataRetrievalTimeoutInMillis);
      // Reducer classes are resolved once here. Names that fail to load are logged and dropped, so
      // the list may be shorter than the names given.
      _reducerClasses = getReducerClasses(reducerClassNames);
      _enableProfiling = enableProfiling;
   }

   /**
    * Constructor with default configuration.
    *
    * @param adapterRegistry adapter registry
    * @param metadataRegistry metadata registry
    * @param objectModelProviderRegistry model provider registry
    * @param objectReferenceService object reference service
    * @param querySpecBuilder query spec builder
    * @param subTypeResolver part of a workaround for a weakness in type
    * system, if there is not best match for a type in a model then no data
    * service adapter can be associated with an annotated method that returns
    * that result type. Instead a super type must be selected so that the
    * Framework Data Service has an adapter to use
    */
   public DataServiceImpl(DataServiceExtensionRegistryInternal adapterRegistry,
         MetadataServiceRegistryInternal metadataRegistry,
         ObjectModelProviderRegistryInternal objectModelProviderRegistry,
         ObjectReferenceService objectReferenceService,
         QuerySpecBuilder querySpecBuilder,
         SubTypeResolver subTypeResolver) {
      // Defaults: QueryBatchReducer is the only reducer, profiling is off unless requested per
      // call, and the retrieval timeout is 120000 ms, which is two minutes.
      this(adapterRegistry,
            metadataRegistry,
            objectModelProviderRegistry,
            objectReferenceService,
            querySpecBuilder,
            subTypeResolver,
            getDefaultReducerClassNames(),
            false,
            120000L);
   }

   /**
    * Executes the query request that contains a batch of queries and
    * returns a {@link Response}
    * {@inheritDoc}
    */
   @Override
   public Response getData(final RequestSpec requestSpec) {
      // Validation, naming and normalization run outside the try block. Anything they throw
      // reaches the caller, while failures inside getResults become per-query error results.
      RequestSpecValidator.validateRequest(requestSpec);
      // Set default names of nameless queries
      Utils.generateNamesForNamelessQueries(requestSpec.querySpec);
      // the constraints as the registered constraint transformers rewrite them, and the property
      // specs of virtual types as specs of the types they stand for; those with a relation are
      // answered after the query (addRelatedValues)
      RequestSpec request = transformConstraints(requestSpec);

      // normalize ResultSpecs of all QuerySpecs
      RequestSpecNormalizer.normalizeResultSpec(request);

      ViseDsLogConfigurator.ViseDsLogContext logContext =
         ViseDsLogConfigurator.onBatchStart();
      try {
         if (_logger.isDebugEnabled()) {
            _logger.debug("Start execution of query batch.");
         }
         Response response = getResponse(request, logContext);
         addRelatedValues(requestSpec.querySpec, response.resultSet);
         return response;
      } finally {
         if (_logger.isDebugEnabled()) {
            _logger.debug("Finish execution of query batch.");
         }
         // The log context is closed even when getResponse throws.
         logContext.close();
      }
   }

   /**
    * @return the request with the constraint of each query rewritten by the constraint
    *       transformers of the adapter registry and each property spec of a virtual type replaced
    *       by one for each type the virtual type stands for, the specs with a relation left out
    *       (a rewritten query is a copy with the same name), or the request itself when none is
    *       rewritten
    */
   private RequestSpec transformConstraints(RequestSpec requestSpec) {
      List<Transformer<Constraint, Constraint>> transformers =
            _adapterRegistry.getConstraintTransformers();
      if (requestSpec.querySpec == null) {
         return requestSpec;
      }
      RequestSpec transformed = null;
      for (int i = 0; i < requestSpec.querySpec.length; i++) {
         QuerySpec query = requestSpec.querySpec[i];
         Transformer.Result<Constraint> result =
               TransformUtil.executeTransformers(transformers, query.resourceSpec.constraint);
         Constraint constraint = result.isTransformed() && result.getData() != null
               ? result.getData() : query.resourceSpec.constraint;
         PropertySpec[] propertySpecs = ofObjectTypes(query.resourceSpec.propertySpecs);
         if (constraint == query.resourceSpec.constraint
               && propertySpecs == query.resourceSpec.propertySpecs) {
            continue;
         }
         if (transformed == null) {
            transformed = new RequestSpec();
            transformed.enableProfiling = requestSpec.enableProfiling;
            transformed.querySpec = requestSpec.querySpec.clone();
         }
         QuerySpec copy = new QuerySpec(query);
         copy.resourceSpec = new ResourceSpec();
         copy.resourceSpec.constraint = constraint;
         copy.resourceSpec.propertySpecs = propertySpecs;
         transformed.querySpec[i] = copy;
      }
      return transformed != null ? transformed : requestSpec;
   }

   /**
    * @return the property specs with each spec of a virtual type replaced by its copies of the
    *       types the virtual type stands for and without those with a relation, or the specs
    *       themselves when none is of one or has one
    */
   private PropertySpec[] ofObjectTypes(PropertySpec[] propertySpecs) {
      if (propertySpecs == null) {
         return null;
      }
      List<PropertySpec> specs = new ArrayList<PropertySpec>();
      boolean replaced = false;
      for (PropertySpec spec : propertySpecs) {
         if (spec != null && !StringUtil.isNullOrEmpty(spec.relation)) {
            replaced = true;
            continue;
         }
         Set<String> types = spec != null ? _adapterRegistry.getObjectTypes(spec.type) : null;
         if (types == null) {
            specs.add(spec);
            continue;
         }
         replaced = true;
         for (String type : types) {
            PropertySpec copy = spec.clone();
            copy.type = type;
            specs.add(copy);
         }
      }
      return replaced ? specs.toArray(new PropertySpec[0]) : propertySpecs;
   }

   /**
    * Adds to each result item the values of its query's property specs with a relation: the
    * properties of the objects of the spec's type that the relation leads to from the item's
    * object (those a relational constraint selects), read from whoever serves them, each value
    * with its related object as resourceObject; none where the relation leads nowhere. A failure
    * of such a read is the error of the result set, unless it has one.
    */
   private void addRelatedValues(QuerySpec[] querySpecs, ResultSet[] resultSets) {
      for (int i = 0; i < resultSets.length; i++) {
         for (PropertySpec spec : ArrayUtil.toSafe(
               querySpecs[i].resourceSpec.propertySpecs, PropertySpec.class)) {
            if (spec == null || StringUtil.isNullOrEmpty(spec.relation)) {
               continue;
            }
            PropertySpec ofRelated = spec.clone();
            ofRelated.relation = null;
            for (ResultItem item : ArrayUtil.toSafe(resultSets[i].items, ResultItem.class)) {
               RequestSpec request = new RequestSpec();
               request.querySpec = new QuerySpec[] { QueryUtil.buildQuerySpec(
                     QueryUtil.createConstraintForRelationship(item.resourceObject,
                           spec.relation, spec.type), new String[0]) };
               request.querySpec[0].resourceSpec.propertySpecs = new PropertySpec[] { ofRelated };
               ResultSet related = getData(request).resultSet[0];
               if (resultSets[i].error == null) {
                  resultSets[i].error = related.error;
               }
               for (ResultItem relatedItem : ArrayUtil.toSafe(related.items, ResultItem.class)) {
                  for (PropertyValue value
                        : ArrayUtil.toSafe(relatedItem.properties, PropertyValue.class)) {
                     value.resourceObject = relatedItem.resourceObject;
                     item.properties = ArrayUtil.append(item.properties, value);
                  }
               }
            }
         }
      }
   }

   /**
    * Helper to get the response from the data service, profile
    * and return the result set from the DataService and the time it took
    * in case profiling is enabled.
    *
    * @param requestSpec holds the queries to be executed
    * @param logContext
    * @return the response containing the result from the data service
    * and times or no profiling information if profiling is not enabled
    */
   private Response getResponse(RequestSpec requestSpec,
         ViseDsLogConfigurator.ViseDsLogContext logContext) {
      Response results = new Response();

      // A null flag counts as not requested.
      if (requestSpec.enableProfiling  != null && requestSpec.enableProfiling) {
         SessionUtil.enableProfiling();
      }

      // The session's profiler is saved and restored in the finally block. This call's timings are
      // merged into it, so an enclosing call still sees them.
      ExecutionProfiler existingProfiler = SessionUtil.getExecutionProfiler();
      boolean profilingRequested = SessionUtil.isProfilingEnabled();

      ExecutionProfiler profiler = getExecutionProfiler (profilingRequested);
      SessionUtil.setExecutionProfiler(profiler);
      Object profileKey = profiler.startTimer(DATA_SERVICE_TOTAL_TIME_LABEL);
      try {
         results.resultSet = getResults(requestSpec.querySpec, profiler);
      } finally {
         profiler.stopTimer(profileKey);
         existingProfiler.mergeProfilingResults(profiler);
         if (profiler.isEnabled()) {
            _logger.info("{}", profiler);
         }
         SessionUtil.setExecutionProfiler(existingProfiler);
      }

      // A null result set becomes the shared empty set, and error logging is skipped for it.
      if (results.resultSet != null) {
         if (profilingRequested) {
            results.executionTimeByDescription = profiler.getExecutionTimes();
         }
      } else {
         Response emptySet = new Response();
         emptySet.resultSet = QueryUtil.EMPTYSET;
         if (profilingRequested) {
            emptySet.executionTimeByDescription = profiler.getExecutionTimes();
         }
         return emptySet;
      }

      logQueryInCaseOfError(requestSpec.querySpec, results.resultSet, logContext);

      return results;
   }

   /**
    * If there is an error during the execution of a query this helper will
    * log the query for easier debugging.
    *
    * @param querySpecs the batch of queries from the request specification
    * @param results the result from the data service
    * @param logContext holds information about the current context.
    */
   private void logQueryInCaseOfError(QuerySpec[] querySpecs,
         ResultSet[] results, ViseDsLogConfigurator.ViseDsLogContext logContext) {

      // make sure the query requests list and query response list have the
      // same number of elements
      assert querySpecs.length == results.length;
      // Results pair with queries by index, so result i belongs to query i.
      assert logContext != null;
      for (int i = 0; i < results.length; i++) {
         ResultSet result = results[i];
         if (result.error != null) {
            String querySpec = Utils.renderQuerySpec(querySpecs[i]);
            StringBuilder informationHeader = new StringBuilder();
            String providerInvocation = ViseDsLogConfigurator.getProviderInvocation();
            if (providerInvocation != null) {
               informationHeader.append("\nDataService is called by provider invocation: "
                     + providerInvocation);
            }
            if (logContext.getPreviousInvocationId() != null) {
               informationHeader.append(
                     "\nParent viseBatch: " + logContext.getPreviousInvocationId());
            }
            informationHeader.append("\nThe query sent to the Data Service is:\n");
            String errorMessage =
               String.format("Error occurred while executing query: %s %s",
                     informationHeader.toString(), querySpec);
            Exception error = result.error;
            _logger.error(errorMessage, error);
         }
      }
   }

   /**
    * Executes a list of QuerySpecs against the registered data adapters and
    * returns the list of resultsets
    *
    * @param querySpecs Query requests
    * @return resultsets for the query requests
    */
   private ResultSet[] getResults(QuerySpec[] querySpecs,
         ExecutionProfiler profiler) {
      // A null or empty batch returns before any reducer runs or any timer starts.
      if (querySpecs == null || querySpecs.length == 0) {
         return QueryUtil.EMPTYSET;
      }
      ProfilingUtil.logQSpecsIfMaxResultCountIsWrong(querySpecs);

      if (_logger.isTraceEnabled()) {
         _logger.trace("QuerySpecs to execute:\n" + Utils.renderQuerySpecs(querySpecs));
      }

      ResultSet[] resultSets;
      // Holds whichever timer is currently open, so the finally block stops it when a step throws.
      Object timerKey = null;
      try {

         long startMillis = System.currentTimeMillis();
         timerKey = profiler.startTimer(QUERY_BATCH_REDUCTION_TIME_LABEL);

         // Fresh reducer instances are made per call, because the same objects are later asked to
         // map this batch's results back to its original queries.
         List<BatchedQueryReducer> reducers = getReducers();
         QuerySpec[] reducedQuerySpecs = querySpecs;
         // Reducers are chained: each one receives the previous one's output.
         for (BatchedQueryReducer reducer : reducers) {
            reducedQuerySpecs = reducer.reduceBatch(reducedQuerySpecs);
         }

         if (_logger.isTraceEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append("original specs: " + querySpecs + "\n");
            sb.append("reduced specs " + reducedQuerySpecs + "\n");
            _logger.trace(sb.toString());
         }
         profiler.stopTimer(timerKey);

         timerKey = profiler.startTimer(QUERY_ENRICHMENT_TIME_LABEL);
         // split the queries in case of derived properties and enrich the
         // adapter queries with the corresponding derived property information
         Map<QuerySpec, Pair<QuerySpec, DerivedPropertyDataInternal>>
               enrichedQuerySpecsData =
                     _dataManager.enrichQueriesForDerivedProperties(reducedQuerySpecs);
         // The enriched specs are the map keys; each maps to the pair the later remapping and
         // derived-provider steps use.
         Set<QuerySpec> enrichedQuerySpecs = enrichedQuerySpecsData.keySet();
         profiler.stopTimer(timerKey);

         timerKey = profiler.startTimer(DATA_ADAPTER_TIME_LABEL);
         // query the data adapters for the required initial resources
         DataAdaptersExecutionResult daExecResult =
               _dataManager.getResultsFromDataAdapters(
                  enrichedQuerySpecs.toArray(new QuerySpec[enrichedQuerySpecs.size()]),
                  profiler);
         Map<QuerySpec, ResultSetInfo> results = daExecResult.getResultsPerQuery();
         profiler.stopTimer(timerKey);

         //fetch results from simple property providers
         timerKey = profiler.startTimer(PROPERTY_PROVIDER_ADAPTER_TIME_LABEL);
         List<PropertyProvidersExecutionResult> ppaExecResults =
               _dataManager.getResultsFromPropertyProviders(daExecResult, profiler);
         profiler.stopTimer(timerKey);


         // Remapping must follow the simple property providers and precede the derived ones, which
         // work on the remapped result.
         timerKey = profiler.startTimer(REMAP_ENRICHED_QUERY_TIME_LABEL);
         //remap derived property requests to the original query request
         daExecResult =
               _dataManager.remapAndCollectResultsForEnrichedQueries(daExecResult,
                                                                     enrichedQuerySpecsData);
         // Formatting and reducer mapping below use the remapped results, not the ones read at the
         // data adapter step.
         results = daExecResult.getResultsPerQuery();
         profiler.stopTimer(timerKey);

         //fetch results from derived property providers
         timerKey = profiler.startTimer(DERIVED_PROPERTY_PROVIDER_ADAPTER_TIME_LABEL);
         List<PropertyProvidersExecutionResult> dppaExecResults =
               _dataManager.getResultsFromDerivedPropertyProviders(daExecResult,
                                                                   profiler,
                                                                   enrichedQuerySpecsData);
         // Derived-provider results are appended so that slow-execution logging sees both kinds of
         // provider.
         ppaExecResults.addAll(dppaExecResults);
         profiler.stopTimer(timerKey);

         timerKey = profiler.startTimer(FORMATTING_TIME_LABEL);
         _formattingResultTransformer.transform(results);
         profiler.stopTimer(timerKey);

         // combine batched query results by querying batch reducers
         timerKey = profiler.startTimer(RESULT_ORDERING_TIME_LABEL);
         // Reducers are undone in reverse order. If A then B reduced the batch, B maps results
         // back first and then A.
         for (int i = reducers.size() - 1; i >= 0; i--) {
            BatchedQueryReducer reducer = reducers.get(i);
            results = reducer.getResultsByOriginalQuery(results);
         }

         // order the results in the order specified by the querySpec list
         resultSets = ResultsManager.orderResultsPerQueryOrder(querySpecs, results);
         profiler.stopTimer(timerKey);
         // Nulled after the last stop so the finally block does not stop the ordering timer a
         // second time.
         timerKey = null;
         // Covers reduction through ordering, excluding the earlier trace rendering.
         long elapsedTime = System.currentTimeMillis() - startMillis;
         ProfilingUtil.logSlowExecutions(querySpecs, elapsedTime, daExecResult,
                 ppaExecResults);
      } catch (InterruptedException e) {
         // handle exceptions thrown during DataService call
         // reset interrupted status
         Thread.currentThread().interrupt();
         // Every query in the batch gets an error result; no partial results survive an
         // interruption.
         String msg = Utils.getLocalizedString("error.dataServiceInterrupted");
         resultSets =
               constructErrorResultFor(querySpecs, new DataServiceException(msg, e));
      } catch (Exception e) {
         // handle exceptions thrown during DataService call
         _logger.error("The data service execution failed", e);
         // Any failure in the pipeline fails the whole batch: each query receives the same wrapped
         // exception.
         String msg = Utils.getLocalizedString("error.dataServiceFailure");
         resultSets =
               constructErrorResultFor(querySpecs, new DataServiceException(msg, e));
      } finally {
         profiler.stopTimer(timerKey);
      }
      if (_logger.isTraceEnabled()) {
         _logger.trace("ResultSets returned:\n" + Utils.renderResultSets(resultSets));
      }

      return resultSets;
   }

   /**
    * Returns the list of default reducer class names to be used by the data
    * service.
    *
    * @return the list of reducer class names
    *
    */
   private static List<String> getDefaultReducerClassNames() {
      List<String> reducers = new ArrayList<>(2);
      reducers.add(QueryBatchReducer.class.getName());
      return reducers;
   }

   /**
    * Gets the list of reducer classes to be used during batch handling.
    *
    * @param reducerClassNames the class names of the reducers to be used
    * @return the list of reducer classes
    */
   private static List<Class<? extends BatchedQueryReducer>> getReducerClasses(
         List<String> reducerClassNames) {
      List<Class<? extends BatchedQueryReducer>> reducers =
            new ArrayList<Class<? extends BatchedQueryReducer>>(reducerClassNames.size());
      for (String reducerClassName : reducerClassNames) {
         try {
            // The cast is unchecked. A class that is not a BatchedQueryReducer passes here and
            // then fails with a ClassCastException in getReducers, where it is logged and skipped.
            Class<? extends BatchedQueryReducer> reducerClass =
                  (Class<? extends BatchedQueryReducer>) Class.forName(reducerClassName);
            reducers.add(reducerClass);
         } catch (Exception e) {
            _logger.error("Error loading BatchedQueryReducer with class name: "
                  + reducerClassName);
         }
      }
      return reducers;
   }

   /**
    * Creates a list of reducers, one for each reducer class. Classes that
    * cannot be instantiated through a public, no-argument constructor are
    * logged and skipped. The reducer that serves the lengths of properties
    * ({@link LengthQueryReducer}) comes last.
    *
    * @return the list of reducers
    */
   private List<BatchedQueryReducer> getReducers() {
      List<BatchedQueryReducer> reducers =
            new ArrayList<BatchedQueryReducer>(_reducerClasses.size());
      for (Class<? extends BatchedQueryReducer> reducerClass : _reducerClasses) {
         try {
            // Requires an accessible no-argument constructor. Failures are logged and the batch
            // runs with the remaining reducers.
            BatchedQueryReducer reducer = reducerClass.newInstance();
            reducers.add(reducer);
         } catch (Exception e) {
            _logger.error("Error loading QueryBatchReducer with class name: "
                  + reducerClass.getName()
                  + ". Class must exist and specify "
                  + "a zero-argument public constructor.");
         }
      }
      reducers.add(new LengthQueryReducer(_adapterRegistry, _metadataRegistry));
      return reducers;
   }

   /**
    * Builds one error result set per query, each carrying the given exception.
    *
    * @param querySpecs the queries to build error results for
    * @param exception Error
    * @return the array with error responses
    */
   private ResultSet[] constructErrorResultFor(
         QuerySpec[] querySpecs,
         Exception exception) {
      // All result sets share one exception instance. The query names were generated in getData,
      // so each error result carries its query's name.
      assert exception != null : "The exception should not be null";
      int numQueries = querySpecs.length;
      ResultSet[] resultSets = new ResultSet[numQueries];
      for (int i = 0; i < numQueries; i++) {
         QuerySpec query = querySpecs[i];
         ResultSet resultSet = new ResultSet();
         resultSet.error = exception;
         resultSet.queryName = query.name;
         resultSets[i] = resultSet;
      }
      return resultSets;
   }

   /**
    * Get execution profiler for the current session. If profiling is not
    * enabled a pass through profiler is returned which is more efficient
    * than calling whether profiling is enabled.
    *
    * @param profilingRequested whether profiling is requested in the current call
    * @return execution profiler
    */
   private ExecutionProfiler getExecutionProfiler(boolean profilingRequested) {
      // A pass-through profiler is used only when profiling is neither configured for the service
      // nor requested for this call.
      if (!_enableProfiling && !profilingRequested) {
         return ExecutionProfilerImpl.PASS_THROUGH_PROFILER; //the empty profiler
      }
      // add the data service call ID to the dsCall label
      int dsCallId = getDataServiceCallId();
      // For example, the third data service call within one HTTP request is labelled "dsCall3".
      return new ExecutionProfilerImpl("dsCall" + dsCallId);
   }

   void shutdown() {
      if (_dataManager != null) {
         _dataManager.shutdown();
      }
   }

   /**
    * @return the current data service call id.
    */
   public static int getDataServiceCallId() {
      HttpServletRequest request = SessionUtil.getHttpRequest();
      // Outside an HTTP request there is no counter, and every call gets id 0.
      if (request == null) {
         return 0;
      }
      AtomicInteger counter = (AtomicInteger)request.getAttribute(
         DATA_SERVICE_CALL_COUNTER);
      int id;
      // Once a counter exists, ids come from the atomic increment without taking the lock.
      if (counter != null) {
         id = counter.incrementAndGet();
      } else {
         counter = new AtomicInteger(0);
         // Two threads may each create a counter. Under the lock, only the first is stored and the
         // other adopts it, so ids within a request stay unique and start at 1.
         synchronized (request) {
            AtomicInteger existingCounter =
                  (AtomicInteger) request.getAttribute(DATA_SERVICE_CALL_COUNTER);
            if (existingCounter == null) {
               request.setAttribute(DATA_SERVICE_CALL_COUNTER, counter);
            } else {
               counter = existingCounter;
            }
         }
         id = counter.incrementAndGet();
      }
      return id;
   }
}
