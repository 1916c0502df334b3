/*
 * Runs data provider adapters on batches of queries and turns each adapter's response or failure
 * into a map from every QuerySpec to a ResultSetInfo. createAdapterTask wraps one adapter and its
 * batch in a Callable, and executeAdapterTasks runs those tasks on a ProfiledTaskExecutor,
 * replacing any failed task with per-query error results for the batch at the same index. Inside a
 * task, getResultFromAdapter times the call under a log context while getDataFromAdapter calls the
 * adapter, checks the number of result sets and builds the map through one of two createResults
 * overloads. All maps are IdentityHashMaps, so queries are keyed by reference rather than by
 * equals.
 */
package com.vmware.vise.data.query.impl;

import com.vmware.vise.data.query.DataProviderAdapter;
import com.vmware.vise.data.query.DataServiceException;
import com.vmware.vise.data.query.DynamicProviderAdapter;
import com.vmware.vise.data.query.DynamicProviderResultSet;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.ResultSpec;
import com.vmware.vise.data.query.internal.profiling.ViseDsLogConfigurator;
import com.vmware.vise.data.query.util.ResultUtil;
import com.vmware.vise.util.concurrent.ExecutorUtil;
import com.vmware.vise.util.profiling.ExecutionProfiler;
import com.vmware.vise.util.session.SessionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static helpers and the nested batch type used by the query code in this package.
 */
final class DataAdapterUtil {
   private static final Logger _logger = LoggerFactory.getLogger(DataAdapterUtil.class);


   /**
    * The three arguments are validated here, when the task is built, so a null fails in the
    * caller's thread instead of later on an executor thread; the adapter itself is only called
    * when the Callable runs.
    */
   static Callable<DataAdaptersExecutionResult> createAdapterTask(
         final DataAdapterInfo daInfo, final QuerySpec[] queryBatch, final String adapterType) {

      Validate.notNull(daInfo);
      Validate.notNull(queryBatch);
      Validate.notNull(adapterType);

      final Callable<DataAdaptersExecutionResult> adapterTask = new Callable<DataAdaptersExecutionResult>() {
         @Override
         public DataAdaptersExecutionResult call() throws Exception {
            DataAdaptersExecutionResult result = getResultFromAdapter(daInfo, queryBatch);
            return result;
         }

         // A printed task shows the adapter type followed by the adapter's implementation class
         // name.
         @Override
         public String toString() {
            String str = adapterType + " " + daInfo.adapter.getClass().getName();
            return str;
         }
      };
      return adapterTask;
   }


   /**
    * daQueryBatches and tasks are parallel lists: the task result at position i is matched to the
    * batch at position i, so both lists must hold the same adapters in the same order. The
    * returned list has one entry per task result.
    */
   static List<DataAdaptersExecutionResult> executeAdapterTasks(
         ProfiledTaskExecutor executor,
         List<DataAdapterQueryBatch> daQueryBatches,
         List<Callable<DataAdaptersExecutionResult>> tasks)
         throws InterruptedException {
      assert executor != null;
      assert daQueryBatches != null && tasks != null;
      assert daQueryBatches.size() == tasks.size();

      // execute the query
      List<ExecutorUtil.TaskResult<DataAdaptersExecutionResult>> taskResults = executor.executeTasks(tasks);
      List<DataAdaptersExecutionResult> results =
            new ArrayList<DataAdaptersExecutionResult>(taskResults.size());
      for (int i = 0; i < taskResults.size(); i++) {
         ExecutorUtil.TaskResult<DataAdaptersExecutionResult> taskResult = taskResults.get(i);
         Exception taskException = taskResult.getException();

         DataAdaptersExecutionResult result;
         // When a task failed, a timeout is reworded with the executor's timeout, then every query
         // of the batch gets an error result carrying that exception; no execution details are
         // recorded for a failed task.
         if (taskException != null) {
            DataAdapterQueryBatch daQueryBatch = daQueryBatches.get(i);
            String adapterName = daQueryBatch.daInfo.adapter.getClass().getName();

            taskException =
                  processDataAdapterTaskException(taskException, adapterName, executor.getTaskTimeoutInSecs());

            Map<QuerySpec, ResultSetInfo> resultsPerQuerySpec =
                  constructErrorResultForAdapter(adapterName, daQueryBatch.queryBatch, taskException);
            result = new DataAdaptersExecutionResult(resultsPerQuerySpec, null);
         } else {
            result = taskResult.getResult();
         }

         results.add(result);
      }

      return results;
   }


   /**
    * If {@code taskException} is TimeoutException will create new {@code DataServiceException}
    * with message containing timeout value, adapter name and reference to the original
    * exception as cause; otherwise {@code taskException} is returned.
    */
   private static Exception processDataAdapterTaskException(Exception taskException,
         String adapterName, long allowedExecutionTimeInSecs) {

      if (taskException instanceof TimeoutException == false) {
         return taskException;
      }

      // The localized template receives the adapter name and then the allowed seconds, and the
      // original TimeoutException is kept as the cause.
      String msg = String.format(Utils.getLocalizedString("error.dataAdapterTimeout"),
            adapterName, allowedExecutionTimeInSecs);

      return new DataServiceException(msg, taskException);
   }


   /**
    * <b>Note:</b> This method must be <i>thread-safe</i> - if executed by
    * multiple threads it must not change the state of any of the parameters
    * nor any global state reachable from them.
    */
   private static DataAdaptersExecutionResult getResultFromAdapter(
         DataAdapterInfo daInfo, QuerySpec[] queryBatch) {

      assert daInfo != null;
      assert queryBatch != null;

      // Capture the execution of the data adapter with a LogConfigurator
      ViseDsLogConfigurator.ViseDsLogContext logContext = ViseDsLogConfigurator.onDataAdapterStart(daInfo.adapter);
      try {
         // execute the query - capture the result AND the time taken by data provider adapter
         long startMillis = System.currentTimeMillis();
         Map<QuerySpec, ResultSetInfo> adapterResults = getDataFromAdapter(daInfo, queryBatch);
         // The elapsed time covers getDataFromAdapter as a whole, including result building and
         // logging, not just the adapter's getData call.
         long elapsedTime = System.currentTimeMillis() - startMillis;

         // The invocation id from the log context links these execution details to the log output
         // captured for this adapter run.
         DataAdapterExecutionDetails execDetails = new DataAdapterExecutionDetails(
               daInfo, logContext.getInvocationId(),
               elapsedTime, queryBatch);

         // adapterResults can be null here, when the adapter returned no result sets at all.
         DataAdaptersExecutionResult result = new DataAdaptersExecutionResult(adapterResults,
               Arrays.asList(execDetails));

         return result;
      } finally {
         // Closing in finally ends the log context even when the adapter path throws.
         logContext.close();
      }
   }


   /**
    * Returns one of three things: one entry per query, a map where every query has an error
    * result, or null when the adapter produced no result sets. The batch must be non-empty.
    */
   private static Map<QuerySpec, ResultSetInfo> getDataFromAdapter(
         DataAdapterInfo daInfo, QuerySpec[] queryBatch) {

      assert daInfo != null && daInfo.adapter != null;
      assert ArrayUtils.isNotEmpty(queryBatch);

      DataProviderAdapter da = daInfo.adapter;
      // Messages and error results built in this method name the adapter by daInfo.toString(),
      // while the other methods use the adapter's class name.
      String adapterName = daInfo.toString();

      // result to return
      Map<QuerySpec, ResultSetInfo> daResults = new IdentityHashMap<QuerySpec, ResultSetInfo>();

      RequestSpec request = new RequestSpec();
      request.querySpec = queryBatch;

      Response responseFromAdapter = null;

      ExecutionProfiler profiler = SessionUtil.getExecutionProfiler();

      try {
         String adapterLabel = "dataService." + daInfo.toString();
         // The timer label is "dataService." followed by the adapter info text; the inner finally
         // stops the timer before any exception is turned into error results.
         Object timerKey = profiler.startTimer(adapterLabel);
         try {
            responseFromAdapter = da.getData(request);
         } finally {
            profiler.stopTimer(timerKey);
         }
      } catch (Exception ex) {
         // adapter failed to produce result - fail the invocation
         // regardless of the reason for failure
         return constructErrorResultForAdapter(adapterName, queryBatch, ex);
      } catch (AssertionError er) {
         // An adapter failed with assertion error - convert it to an exception with a clearer
         // message and still return queryBatch.length results (as 'error' results).
         Exception translated = new IllegalStateException(
               String.format("Data adapter %s failed with internal assertion error with message `%s'.",
                     adapterName, er.getMessage()), er);

         return constructErrorResultForAdapter(adapterName, queryBatch, translated);
      }

      ResultSet[] resultsFromAdapter = null;
      // A null response skips the checks and leads to an empty map, and so to a null return.
      if (responseFromAdapter != null) {
         resultsFromAdapter = responseFromAdapter.resultSet;
         // createResults indexes queries by result position, so more result sets than queries
         // would run past the end of queryBatch; the batch is failed as a whole instead.
         if (resultsFromAdapter != null && resultsFromAdapter.length > queryBatch.length) {
            // This is a criticial error - return error for each query and log.
            _logger.error("Invalid ResultSet[] size received from adapter " +
                  adapterName + " getData(): " + resultsFromAdapter.length +
                  ". It should match QuerySpec[] size: " + queryBatch.length);
            // A null exception makes constructErrorResultForAdapter build the localized
            // invalid-result exception.
            return constructErrorResultForAdapter(adapterName, queryBatch, null);
         }
         // Query names are copied only after the size check, so every result set has a matching
         // query.
         ResultUtil.setQueryNamesIntoResults(queryBatch, resultsFromAdapter);
      }

      // Generate a result set info for each returned result set.
      if (da instanceof DynamicProviderAdapter) {
         // The cast needs the array's runtime type to be DynamicProviderResultSet[]; otherwise a
         // ClassCastException leaves this method uncaught.
         DynamicProviderResultSet[] dynamicResultSet = (resultsFromAdapter != null)
               ? (DynamicProviderResultSet[]) resultsFromAdapter
               : null;
         daResults = createResults(queryBatch, dynamicResultSet);
      } else {
         daResults = createResults(daInfo, queryBatch, resultsFromAdapter);
      }

      // An empty map comes from a null response, a null result array or a zero-length one; in that
      // case null is returned rather than error results.
      if (daResults.size() == 0) {
         logInabilityToExecuteQueries(adapterName, queryBatch);
         return null;
      }

      // Catches fewer result sets than queries: with 3 queries and 2 result sets the map holds 2
      // entries, so all 3 queries get error results. The same QuerySpec instance appearing twice
      // in a batch also shrinks the map and lands here.
      if (daResults.size() != queryBatch.length) {
         // This is a criticial error - return error for each query and log.
         String errorMsg = "Invalid ResultSet[] size received from adapter " +
               adapterName + " getData(): " + daResults.size() + ". It should match QuerySpec[] size: " +
               queryBatch.length;
         _logger.error(errorMsg);

         return constructErrorResultForAdapter(adapterName, queryBatch, null);
      }

      logQueryResultsForAdapter(daInfo, daResults);

      return daResults;
   }


   /**
    * Logs one line per query, with the fully rendered result set at trace level or only the item
    * count at debug level; the early return skips building the message when debug is off.
    */
   private static void logQueryResultsForAdapter(DataAdapterInfo daInfo,
         Map<QuerySpec, ResultSetInfo> resultsByQuery) {

      if (!_logger.isDebugEnabled()) {
         return;
      }

      StringBuilder msg = new StringBuilder();
      String adapterName = daInfo.adapter.getClass().getCanonicalName();

      // Identity maps have no defined iteration order, so lines may not follow the order of the
      // batch.
      for (QuerySpec query : resultsByQuery.keySet()) {
         ResultSetInfo resultSetInfo = resultsByQuery.get(query);
         ResultSet resultSet = resultSetInfo.getResultSet();

         if (_logger.isTraceEnabled()) {
            msg.append(
                  String.format(
                        "For data adapter '%s' query '%s' returned:\n%s",
                        adapterName, query.name, Utils.renderResultSet(resultSet)));
         } else {
            // A result set whose items array is null is logged with a count of null rather than
            // zero.
            msg.append(
                  String.format(
                        "For data adapter '%s' query '%s' returned '%s' items.",
                        adapterName, query.name,
                        resultSet.items == null ? null : resultSet.items.length));
         }

         msg.append("\n");
      }

      if (_logger.isTraceEnabled()) {
         _logger.trace(msg.toString());
      } else {
         _logger.debug(msg.toString());
      }
   }


   /**
    * Lists every query of the batch, one rendered query per line; the message is built even when
    * debug logging is off.
    */
   private static void logInabilityToExecuteQueries(String adapterName, QuerySpec[] queries) {
      final String NEW_LINE = System.getProperty("line.separator");

      StringBuilder message = new StringBuilder();

      message.append("Adapter ")
            .append(adapterName)
            .append(" cannot return result for: ").append(NEW_LINE);

      for (QuerySpec query : queries) {
         String renderedQuery = Utils.renderQuerySpec(query);
         message.append(renderedQuery).append(NEW_LINE);
      }

      _logger.debug(message.toString());
   }


   /**
    * Pairs result set i with query i; the caller guarantees the result array is no longer than the
    * query array. A null entry becomes an empty result named after its query.
    */
   private static Map<QuerySpec, ResultSetInfo> createResults(
         DataAdapterInfo daInfo,
         QuerySpec[] queries,
         ResultSet[] resultsFromAdapter) {

      if (resultsFromAdapter == null) {
         return new IdentityHashMap<QuerySpec, ResultSetInfo>(0);
      }

      Map<QuerySpec, ResultSetInfo> results =
            new IdentityHashMap<QuerySpec, ResultSetInfo>(resultsFromAdapter.length);

      for (int i = 0; i < resultsFromAdapter.length; i++) {
         ResultSet result = resultsFromAdapter[i];
         QuerySpec query = queries[i];
         ResultSpec resultSpec = query.resultSpec;
         if (resultSpec == null) {
            // A missing resultSpec is replaced by a new one so the checks below can read its
            // fields without null tests.
            resultSpec = new ResultSpec();
         }

         // A result counts as sorted only when ordering properties are present and non-empty.
         final boolean sortedResult =
               (resultSpec.order != null && ArrayUtils.isNotEmpty(resultSpec.order.orderingProperties));

         // paged result has a meaning only if resultSpec.offset is positive
         final boolean hasReturnedResult = (result != null && result.items != null);
         // Example: offset 20, maxResultCount 10 and 8 returned items gives pagedResult true;
         // offset 0, a null maxResultCount, or 15 items against a maximum of 10 each give false.
         final boolean pagedResult = hasReturnedResult &&
               (resultSpec.offset != null && resultSpec.offset > 0) &&
               (resultSpec.maxResultCount != null &&
                     (resultSpec.maxResultCount >= result.items.length));

         // Logs at debug level for every returned result that is not marked as paged.
         if (pagedResult == false &&
               hasReturnedResult &&
               _logger.isDebugEnabled()) {
            String adapterName = daInfo.adapter.getClass().getName();

            String msg = String.format(
                  "Data service will page the received '%s' items " +
                  "from adapter '%s' for query '%s' with offset '%s' and maxResultCount '%s'",
                  result.items.length, adapterName, query.name,
                  resultSpec.offset, resultSpec.maxResultCount);

            _logger.debug(msg);
         }

         // Warns when the adapter returned more items than a non-negative maxResultCount, e.g. 15
         // items for a maximum of 10; a null or negative maximum skips the warning.
         if (hasReturnedResult &&
               resultSpec.maxResultCount != null &&
               resultSpec.maxResultCount >= 0 &&
               resultSpec.maxResultCount < result.items.length) {
            String adapterName = daInfo.adapter.getClass().getName();

            String msg = String.format(
                  "Too many items were returned for query %s by adapter %s: "
                        + "got %d items and resultSpec.maxResultCount was %s."
                        + "\nPaging will be applied by the DataService but you should fix your DataAdapterProvider"
                        + " to handle resultSpec correctly!",
                  query.name, adapterName,
                  result.items.length, resultSpec.maxResultCount);

            _logger.warn(msg);
         }

         // The sorted and paged flags decide what ResultSetInfo records for this result; a null
         // result set yields an empty info carrying only the query name.
         ResultSetInfo resultInfo = (result == null)
               ? ResultSetInfo.newEmptyResultSetInfo(query.name)
               : ResultSetInfo.getResultSetInfo(result, sortedResult, pagedResult);

         results.put(query, resultInfo);
      }

      return results;
   }


   /**
    * For dynamic adapters the sorted and paged flags come from each result set itself, so the
    * query's resultSpec is not examined.
    */
   private static Map<QuerySpec, ResultSetInfo> createResults(
         QuerySpec[] queries,
         DynamicProviderResultSet[] dynamicResults) {

      if (dynamicResults == null) {
         return new IdentityHashMap<QuerySpec, ResultSetInfo>(0);
      }
      Map<QuerySpec, ResultSetInfo> results =
            new IdentityHashMap<QuerySpec, ResultSetInfo>(dynamicResults.length);

      for (int i = 0; i < dynamicResults.length; i++) {
         DynamicProviderResultSet result = dynamicResults[i];
         QuerySpec query = queries[i];

         ResultSetInfo resultInfo = getResultSetInfo(query.name, result);

         results.put(query, resultInfo);
      }

      return results;
   }


   /**
    * A null result set gives an empty info for the query name; otherwise the result set's own
    * sorted and paged flags are passed on.
    */
   private static ResultSetInfo getResultSetInfo(String queryName, DynamicProviderResultSet result) {
      if (result == null) {
         ResultSetInfo resultInfo = ResultSetInfo.newEmptyResultSetInfo(queryName);
         return resultInfo;
      }

      ResultSetInfo resultInfo = ResultSetInfo.getResultSetInfo(result, result.sorted, result.paged);
      return resultInfo;
   }


   /**
    * Constructs 'all error' invocation result - e.g. if adapter has thrown an exception or failed
    * to create its result. For each element of {@code queries} array an error result is created
    * from {@code ex}. If {@code ex} is null, a special data service exception will be crafted
    * and used instead.
    * <p>
    * Each of the created results will also be stored by its respective QuerySpec in a newly
    * constructed map - the map will be returned.
    *
    * @param adapterName name of the adapter
    * @param queries query specifications
    * @param ex the failure, may be null
    * @return new map containing the queries (= keys) and their respective results (= values)
    */
   private static Map<QuerySpec, ResultSetInfo> constructErrorResultForAdapter(
         String adapterName,
         QuerySpec[] queries,
         Exception ex) {

      Map<QuerySpec, ResultSetInfo> adapterResults = new IdentityHashMap<QuerySpec, ResultSetInfo>();

      // One entry per query; if the same QuerySpec instance occurs twice it keeps a single entry.
      for (QuerySpec qs : queries) {
         ResultSetInfo result = constructErrorResultForAdapter(adapterName, qs, ex);
         adapterResults.put(qs, result);
      }

      return adapterResults;
   }


   /**
    * Builds the error result for a single query.
    */
   private static ResultSetInfo constructErrorResultForAdapter(String adapterName, QuerySpec qs,
         Exception ex) {
      Exception e = ex;
      // With no exception given, a localized invalid-result DataServiceException naming the
      // adapter is created, a separate instance for each query.
      if (e == null) {
         e = new DataServiceException(String.format(
               Utils.getLocalizedString("error.invalidAdapterResult"),
               adapterName));
      }

      ResultSetInfo result = ResultSetInfo.createErrorResult(e);
      // The query name is set so the error result can be matched to its query like a normal
      // result.
      result.getResultSet().queryName = qs.name;
      return result;
   }


   /**
    * Pairs an adapter with its non-empty query batch; executeAdapterTasks reads both fields to
    * name the adapter and build error results when the task fails.
    */
   static class DataAdapterQueryBatch {
      DataAdapterInfo daInfo;
      QuerySpec[] queryBatch;


      DataAdapterQueryBatch(DataAdapterInfo daInfo, QuerySpec[] queryBatch) {
         assert daInfo != null;
         assert ArrayUtils.isEmpty(queryBatch) == false;

         this.daInfo = daInfo;
         this.queryBatch = queryBatch;
      }
   }
}
