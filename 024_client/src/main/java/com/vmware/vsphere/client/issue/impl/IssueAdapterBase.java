package com.vmware.vsphere.client.issue.impl;

import com.vmware.vise.core.model.monitor.IssueInfo;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.DataProviderAdapter;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.impl.Utils;
import com.vmware.vise.data.uri.DefaultUriSchemeUtil;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.MixedUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;

import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Answers each query spec with the issues from getIssues, one result set per spec in the same
 * order. A failing spec yields an error result set and does not fail the whole request.
 */
public abstract class IssueAdapterBase implements DataProviderAdapter {
   private static final Log _logger = LogFactory.getLog(IssueAdapterBase.class);
   protected static final Log _performanceLogger = LogFactory.getLog("PerformanceAuditingLogger");

   protected static final String GENERIC_ISSUE_TYPE = "Issue";

   private static final String PROPERTY_NAME_INFO = "info";
   private static final String PROPERTY_NAME_ENTITY = "info.entity";

   private String _specificIssueType;

   private final ThreadPoolExecutor _executor;

   /**
    * Without an executor, every request is processed sequentially.
    */
   public IssueAdapterBase(String specificIssueType) {
      this._specificIssueType = specificIssueType;

      this._executor = null;
   }

   public IssueAdapterBase(String specificIssueType, ThreadPoolExecutor executor) {
      this._specificIssueType = specificIssueType;

      this._executor = executor;
   }

   @Override
   public Response getData(RequestSpec spec) {
      // Validate...
      ValidationUtil.paramsNotNull(spec);

      QuerySpec[] querySpec = spec.querySpec;

      // Read once so the start time and the final log entry agree even if the level changes
      // mid-request.
      boolean perfLoggingEnabled = _performanceLogger.isInfoEnabled();
      long startTime = 0L, endTime = 0L;
      if (perfLoggingEnabled) {
         startTime = System.currentTimeMillis();
      }

      ResultSet[] resultSets;

      // Zero or one spec gains nothing from the pool, so it runs on the calling thread.
      if (this._executor == null || querySpec.length <= 1) {
         resultSets = getResultSetsSequential(querySpec);
      } else {
         resultSets = getResultSetsParallel(querySpec);
      }

      // The length check guards the querySpec[0] read below. An entry looks like "Total time for
      // batch:[a,b] is 12 milliseconds".
      if (perfLoggingEnabled && querySpec.length > 0) {
         endTime = System.currentTimeMillis();

         StringBuilder perfLogEntry = new StringBuilder();
         perfLogEntry.append("Total time for batch:[");
         perfLogEntry.append(querySpec[0].name);
         for (int index = 1; index < querySpec.length; ++index) {
            perfLogEntry.append(',').append(querySpec[index].name);
         }
         perfLogEntry.append(String.format("] is %d milliseconds", endTime - startTime));
         _performanceLogger.info(perfLogEntry);
      }

      Response response = new Response();
      response.resultSet = resultSets;
      return response;
   }

   /**
    * Class containing data that will be shared across all query specs in a request.
    */
   protected static class RequestContext {
      /**
       * An arbitrary object containing data shared across a getData request
       */
      public Object context;
   }

   /**
    * Data that identifies an actual issue.
    */
   protected static class IssueData {
      /**
       * Mo key - must be unique across all issues.
       */
      public String key;

      /**
       * Issue info object.
       */
      public IssueInfo issueInfo;

      public IssueData() {}
   }

   /**
    * Processes query specification in parallel.
    *
    * @param querySpec
    *           query specifications
    * @return query results
    */
   private ResultSet[] getResultSetsParallel(QuerySpec[] querySpec) {
      // Captured on the request thread. Each task installs this session on its worker thread and
      // clears it in finally, so the pooled thread does not keep it for later work.
      final HttpSession session = SessionUtil.getHttpSession();
      final RequestContext context = new RequestContext();
      ResultSet[] resultSets = new ResultSet[querySpec.length];
      List<FutureTask<ResultSet>> futureResultSets = new ArrayList<FutureTask<ResultSet>>(
            querySpec.length);
      // Start running tasks in parallel
      for (final QuerySpec query : querySpec) {
         FutureTask<ResultSet> resultSet = new FutureTask<ResultSet>(
               new Callable<ResultSet>() {
                  public ResultSet call() throws Exception {
                     try {
                        SessionUtil.setHttpSession(session);
                        boolean isPerfLoggingEnabled = _performanceLogger
                              .isInfoEnabled();
                        long currentTimeMillis = 0L;

                        if (isPerfLoggingEnabled) {
                           currentTimeMillis = System.currentTimeMillis();
                        }

                        // Shadows the method parameter; it holds this spec's result set.
                        ResultSet querySpec;
                        try {
                           // Process query specification
                           querySpec = processQuerySpec(query, context);
                        } catch (Exception e) {
                           IssueAdapterBase._logger.error(
                                 "Error processing a query spec: " + query.name, e);

                           querySpec = createErrorResultSet(query, e);
                        }

                        if (isPerfLoggingEnabled) {
                           long millis = System.currentTimeMillis();
                           IssueAdapterBase._performanceLogger.info(String.format(
                                 "%s: executed in %d ms.", query.name, millis
                                       - currentTimeMillis));
                        }

                        return querySpec;
                     } finally {
                        // don't forget to clear the session!
                        SessionUtil.setHttpSession(null);
                     }
                  }
               });

         // If the pool rejects the task, ThreadPoolExecutor throws RejectedExecutionException here
         // and the whole request fails while tasks already submitted keep running.
         _executor.execute(resultSet);

         futureResultSets.add(resultSet);
      }

      // Collect results from the parallel tasks
      for (int index = 0; index < querySpec.length; ++index) {
         FutureTask<ResultSet> resultSet = futureResultSets.get(index);
         try {
            resultSets[index] = resultSet.get();
         } catch (InterruptedException | ExecutionException e) {
            _logger.error("Error processing query spec: "
                  + Utils.renderQuerySpec(querySpec[index]), e);
            resultSets[index] = createErrorResultSet(querySpec[index], e);
         }
      }
      return resultSets;
   }

   /**
    * Process query specifications sequentially.
    *
    * @param querySpec
    *           query specifications
    * @return resultSets
    */
   private ResultSet[] getResultSetsSequential(QuerySpec[] querySpec) {
      // A fresh context per request, as in the parallel path.
      final RequestContext context = new RequestContext();
      ResultSet[] result = new ResultSet[querySpec.length];
      boolean isPerfLoggingEnabled = _performanceLogger.isInfoEnabled();
      long currentTimeMillis = 0L;
      for (int i = 0; i < querySpec.length; i++) {
         if (isPerfLoggingEnabled) {
            currentTimeMillis = System.currentTimeMillis();
         }
         // Process query specification
         try {
            ResultSet res = processQuerySpec(querySpec[i], context);
            result[i] = res;
         } catch (Exception e) {
            _logger.error("Error processing a query spec", e);
            ResultSet res = createErrorResultSet(querySpec[i], e);
            result[i] = res;
         }
         if (isPerfLoggingEnabled) {
            long millis = System.currentTimeMillis();
            _performanceLogger.info(String.format("%s: executed in %d ms.",
                  querySpec[i].name, (millis - currentTimeMillis)));
         }
      }
      return result;
   }

   public String[] getProvidedTypes() {
      // Serves both the generic "Issue" type and the subclass's specific type.
      return new String[] { GENERIC_ISSUE_TYPE, _specificIssueType };
   }

   /**
    * Returns an array of the configured issue objects.
    *
    * @param querySpec the query specification
    * @param context the request context
    *
    * @return array of issue objects
    */
   protected abstract IssueData[] getIssues(final QuerySpec querySpec,
         final RequestContext context);

   /**
    * An after-the-fact chance to modify the result item right before it is added
    * to the result set.  Do nothing in the default implementation.
    *
    * @param resultItem The result item to process.
    * @param issueData the issueData used to create the result item.
    * @param context The overall request context.
    *
    * @returns The processed result item, or null to exclude the item from the result set.
    */
   protected ResultItem processResultItem(ResultItem resultItem, IssueData issueData,
         final RequestContext context) {
      return resultItem;
   }

   /**
    * An after-the-fact chance to modify the result set right before it is returned to the consumer.
    *
    * @param resultSet The result set to process.
    * @param querySpec The query specification.
    * @param context The overall request context.
    *
    * @returns The processed result set.
    */
   protected ResultSet processResultSet(ResultSet resultSet, final QuerySpec querySpec, final RequestContext context) {
      return resultSet;
   }

   /**
    * Returns the Object representing the entity from the query specification if the
    * query specification is by entity. Otherwise an exception will be thrown.
    *
    * @param querySpec
    *           the query specification
    * @return the Object representing the entity
    */
   protected Object extractEntityFromQuerySpec(QuerySpec querySpec) {
      // Only an EQUALS constraint on "info.entity" is accepted; e.g. info.entity EQUALS x returns
      // x. Any other spec shape throws IllegalArgumentException.
      if (querySpec != null  &&  querySpec.resourceSpec != null  &&
            querySpec.resourceSpec.constraint != null  &&
            querySpec.resourceSpec.constraint instanceof PropertyConstraint) {

         final PropertyConstraint propertyConstraint = (PropertyConstraint)querySpec.resourceSpec.constraint;
         if (Comparator.EQUALS.equals(propertyConstraint.comparator)  &&
               PROPERTY_NAME_ENTITY.equals(propertyConstraint.propertyName)) {

            return propertyConstraint.comparableValue;
         }
      }
      throw new IllegalArgumentException("Invalid query spec");
   }

   /**
    * Processes a query specification.
    *
    * @param querySpec
    *           the query specification
    * @param context
    *           the request context
    * @return the result set
    * @throws Exception
    *            if there is an error while getting the result set
    */
   private ResultSet processQuerySpec(final QuerySpec querySpec,
         final RequestContext context) throws Exception {
      // Exceptions propagate so the caller can convert them into an error result set.
      IssueData[] suggestions = getIssues(querySpec, context);
      return processResultSet(createResultSet(querySpec, suggestions, context), querySpec, context);
   }

   /**
    * Builds a result set from an array of issues.
    *
    * @param querySpec the query specification
    * @param suggestions the array of issues
    * @param context the request context
    *
    * @return the result set
    */
   private ResultSet createResultSet(final QuerySpec querySpec,
         IssueData[] suggestions, final RequestContext context) {
      List<ResultItem> resultItems = new ArrayList<ResultItem>();
      // Null and empty issue arrays both give an empty, non-null item array with count 0.
      if (suggestions == null || suggestions.length == 0) {
         // Nothing to do
      } else {
         for (int i = 0; i < suggestions.length; ++i) {
            ResultItem resultItem = processResultItem(createResultItem(suggestions[i]), suggestions[i], context);

            if (resultItem != null) {
               resultItems.add(resultItem);
            }
         }
      }

      ResultSet results = new ResultSet();

      results.queryName = querySpec.name;
      results.items = resultItems.toArray(new ResultItem[resultItems.size()]);
      // Counts items kept after filtering: 5 issues with 2 dropped by processResultItem gives 3.
      results.totalMatchedObjectCount = resultItems.size();

      return results;
   }

   /**
    * Returns a result item created from an issue data.
    *
    * @param issueData the issue data
    * @return the result item
    */
   private ResultItem createResultItem(IssueData issueData) {
      if (issueData == null) {
         // Nothing to do
         return null;
      }

      PropertyValue propertyValue = new PropertyValue();
      propertyValue.propertyName = PROPERTY_NAME_INFO;
      propertyValue.value = issueData.issueInfo;

      ResultItem resultItem = new ResultItem();
      // Keys must be unique because the URI is built from the specific type and the key alone.
      resultItem.resourceObject = createIssueRef(issueData.key);
      resultItem.properties = new PropertyValue[] { propertyValue };

      return resultItem;
   }

   /**
    * Creates an issue reference for a given MoRef value and specific issue type.
    *
    * @param issueMoRefValue - the MoRef value for the issue
    * @return the issue reference for the given specific issue type
    */
   private Object createIssueRef(String issueMoRefValue) {
      return DefaultUriSchemeUtil.createUri(this._specificIssueType, issueMoRefValue);
   }

   /**
    * Creates an error result set.
    *
    * @param querySpec
    *           the query specification that caused the error
    * @param throwable
    *           the exception that caused the error
    * @return the error result set
    */
   private ResultSet createErrorResultSet(QuerySpec querySpec, Throwable throwable) {
      ResultSet resultSet = new ResultSet();

      resultSet.queryName = querySpec.name;
      resultSet.totalMatchedObjectCount = 0;
      // Empty rather than null items, matching normal result sets.
      resultSet.items = new ResultItem[0];
      resultSet.error = MixedUtil.getMethodFault(throwable);

      return resultSet;
   }
}
