package com.vmware.vsphere.client.task.impl;

import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.TaskFilterSpec;
import com.vmware.vim.binding.vim.TaskHistoryCollector;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.TaskManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.CompositeException;
import com.vmware.vise.core.model.monitor.ClientTaskInfo;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.DataProviderAdapter;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.type;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.concurrent.ExecutorUtil;
import com.vmware.vise.util.concurrent.QueuingCachedThreadPool;
import com.vmware.vise.util.concurrent.ThreadPoolFactory;
import com.vmware.vise.util.concurrent.WorkerThreadFactory;
import com.vmware.vise.util.profiling.ExecutionProfiler;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.task.TaskSearchHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Data Provider Adapter for DataService that fetches the tasks that the user
 * has access to across all linked-vCenter systems.
 */
@type(TaskSearchAdapter.PROVIDED_ODT_TYPE)
public class TaskSearchAdapter implements DataProviderAdapter {

   /** Query option key; when set to false the query returns an empty result. */
   private static final String LIVE_UPDATES_CAPABLE_TASKS = "liveUpdatesCapableTasks";

   /** The logger */
   private static final Log _logger = LogFactory.getLog(TaskSearchAdapter.class);

   /** Empty array (singleton) that can be helpful in scenarios where arrays are needed but a null value is undesired. */
   private static final ResultItem[] EMPTY_RESULT_ITEM_ARR = new ResultItem[0];

   public TaskSearchAdapter(DataService dataService,
         ClientTaskInfoPostProcessor taskPostProcessor, TaskSearchHelper taskSearchHelper) {
      this._dataService = dataService;
      this._taskPostProcessor = taskPostProcessor;
      this._taskSearchHelper = taskSearchHelper;
   }

   /** {@inheritDoc} */
   public String[] getProvidedTypes() {
      return PROVIDED_TYPES;
   }

   /**
    * Execute a query and return the result set.
    * If multiple QuerySpec objects are specified, execute them in parallel.
    * {@inheritDoc}
    */
   public Response getData(RequestSpec requestSpec) throws InterruptedException {
      ValidationUtil.paramsNotNull(requestSpec);
      
      QuerySpec[] queries = requestSpec.querySpec;

      ExecutionProfiler profiler = SessionUtil.getExecutionProfiler();

      // At least one query is expected. A single query runs on the calling thread without using
      // the pool.
      if (queries.length == 1) {
         ResultSet[] resultSet = new ResultSet[1];
         Response response = new Response();
         response.resultSet = resultSet;
         
         resultSet[0] = processQuery(queries[0], profiler);
         return response;
      }

      return runQueriesInParallel(queries, profiler);
   }

   private Response runQueriesInParallel(QuerySpec[] queries,
         ExecutionProfiler profiler) throws InterruptedException {

      List<Future<ResultSet>> futures = new ArrayList<Future<ResultSet>>(
            queries.length - 1);

      // The first query will be executed on this thread after the others have
      // been submitted.
      for (int i = 1; i < queries.length; i++) {
         Callable<ResultSet> call = this.getCallableResultSet(queries[i],
               profiler);
         futures.add(EXECUTOR.submit(call));
      }

      ResultSet[] resultSetArr = new ResultSet[queries.length];
      Response response = new Response();
      response.resultSet = resultSetArr;
      
      // Query 0 runs on the calling thread while the others run in the pool; its result always
      // goes to slot 0, and future i fills slot i + 1.
      resultSetArr[0] = processQuery(queries[0], profiler);

      for (int i = 0; i < futures.size(); i++) {
         // Query 0 is ready so the futures array is shifted over 1
         int resultPos = i + 1;

         try {
            resultSetArr[resultPos] = futures.get(i).get();

         } catch (ExecutionException e) {
            // Interrupts and Errors are rethrown; any other failure is only logged, and that
            // query's slot stays null in the response.
            handleExecutionException("Error running Task Query: ", e);
         }
      }

      return response;
   }

   private Callable<ResultSet> getCallableResultSet(final QuerySpec query,
         final ExecutionProfiler profiler) {
      // Pass down the caller's thread context
      final SessionUtil.ThreadContext threadContext = SessionUtil.getThreadContext();

      // The context is captured on the caller's thread when the callable is built, not when it
      // runs on a pool thread.
      return new Callable<ResultSet>() {

         public ResultSet call() throws InterruptedException {
            SessionUtil.setThreadContext(threadContext);
            try {
               return processQuery(query, profiler);
            } finally {
               // Cleared in finally so a pooled worker thread does not carry this session's
               // context into its next task.
               SessionUtil.setThreadContext(null);
            }
         }
      };
   }

   private ResultSet processQuery(QuerySpec query, 
         ExecutionProfiler profiler) throws InterruptedException {
      
      // Only queries requesting the "info" property are supported.
      if(!(query.resourceSpec != null && query.resourceSpec.propertySpecs != null
            && query.resourceSpec.propertySpecs.length != 0
            && query.resourceSpec.propertySpecs[0].propertyNames != null
            && query.resourceSpec.propertySpecs[0].propertyNames.length != 0 && query.resourceSpec.propertySpecs[0].propertyNames[0]
            .equals("info"))) {
         // A null result, not an empty ResultSet, marks an unsupported query; getPreviousTasks
         // depends on this to tell an unsupported query from one that found nothing.
         return null;
      }
      
      ResultSet resultSet;

      /*
       * Some calls to the Collectors can return correct results while others
       * fail. The exceptions of all collectors are gathered in this list and
       * returned together with the results.
       */
      CopyOnWriteArrayList<Exception> allExceptions = new CopyOnWriteArrayList<Exception>();

      TaskFilter filter;
      List<TaskCollectorData> taskCollectorList;
      Set<String> rootTaskKeys;

      List<TaskInfo> taskInfos;
      
      // This check comes after the property check, so an unsupported query still yields null when
      // live updates are turned off.
      if (query.options != null
            && Boolean.FALSE.equals(query.options.get(LIVE_UPDATES_CAPABLE_TASKS))) {
         return new ResultSet();
      }

      String queryName = query.name;

      int maxRecentTasks = DEFAULT_RESULTS_PER_REQUEST;
      // resultSpec must be non-null. A missing, zero or negative count falls back to 50 for the
      // recent-tasks limit; filter.count is set separately in getFilter.
      if (query.resultSpec.maxResultCount != null && query.resultSpec.maxResultCount > 0) {
         maxRecentTasks = query.resultSpec.maxResultCount;
      }

      try {

         Object filterTimer = profiler.startTimer(taskSearchAdapterPrefix(queryName)
               + "filter");
         try {
            filter = getFilter(query);
            taskCollectorList = createTaskCollectors(filter, allExceptions);

         } finally {
            profiler.stopTimer(filterTimer);
         }

         rootTaskKeys = getRootTasks(filter);

         taskInfos = new ArrayList<TaskInfo>();
         Object searchTimer = profiler.startTimer(taskSearchAdapterPrefix(queryName)
               + "search");
         try {
            
            List<? extends ExecutorUtil.TaskResult> callResults;
            if (filter.recentTasks) {
               // Queries the data service for the most recent tasks of each VC
               List<Callable<List<TaskInfo>>> calls = getRecentTaskInfoCallables(filter,
                     taskCollectorList, allExceptions, rootTaskKeys, maxRecentTasks);

               callResults = ExecutorUtil.executeTasks(calls, EXECUTOR, -1, null, false,
                     false, true);

               for (ExecutorUtil.TaskResult methodCallResult : callResults) {
                  Exception methodException = methodCallResult.getException();
                  if (methodException != null) {
                     allExceptions.add(methodException);
                  }
                  if (methodCallResult.getResult() == null) {
                     continue;
                  }

                  taskInfos.addAll((Collection<TaskInfo>) methodCallResult.getResult());
                  // Keep only the most recent tasks across all VCs
                  if (taskInfos.size() > maxRecentTasks) {
                     // Trimming after each VC keeps the merged list bounded at maxRecentTasks.
                     taskInfos = getMostRecentTasks(taskInfos, maxRecentTasks);
                  }
               }

            } else {
                  List<Callable<List<TaskInfo>>> taskInfoCallables = 
                        getCollectorTaskInfoCallables(taskCollectorList, filter, allExceptions, rootTaskKeys);
                  
                  callResults = ExecutorUtil.executeTasks(taskInfoCallables, EXECUTOR);

               // Because of backward compatibility (current page means different things in a single VC and across multiple VCs)
               int cutOffIndex = (filter.currentPage + 1) * filter.count;
               
               for (ExecutorUtil.TaskResult methodCallResult : callResults) {
                  if (methodCallResult.getResult() == null) {
                     continue;
                  }

                  taskInfos.addAll((Collection<TaskInfo>) methodCallResult.getResult());
                  // Keep only the most recent tasks up to the end of the
                  // requested page across all VCs
                  if (taskInfos.size() > cutOffIndex) {
                     taskInfos = getMostRecentTasks(taskInfos, cutOffIndex);
                  }

                  Exception methodException = methodCallResult.getException();
                  if (methodException != null) {
                     allExceptions.add(methodException);
                  }
               }

               // Multiple tasks in different VCs.
               if (taskInfoCallables.size() > 1) {
                  // A single VC has already paged through its own collector, so only the multi-VC
                  // merge is sliced here.
                  taskInfos = getRequestedPage(filter, taskInfos);
               }
            }

         } finally {

            profiler.stopTimer(searchTimer);
         }

         Object postProcessTimer = profiler.startTimer(taskSearchAdapterPrefix(queryName)
               + "postProcess");

         // Keyed by TaskInfo in a LinkedHashMap, so the client tasks keep the start-time order
         // produced above, and equal TaskInfos share a single entry.
         Map<TaskInfo, ClientTaskInfo> taskInfoMap = getClientTaskInfos(taskInfos);
         // Runs before the post-processor, so only entities already missing from the
         // ClientTaskInfo built by the helper are dropped.
         Set<ManagedObjectReference> vmomis = getUniqueEntities(taskInfoMap);
         Collection<ClientTaskInfo> preProcessedClientTasks = taskInfoMap.values();
         try {
            _taskPostProcessor.process(preProcessedClientTasks, vmomis);

         } finally {
            profiler.stopTimer(postProcessTimer);
         }

         Object resultSetTimer = profiler.startTimer(taskSearchAdapterPrefix(queryName)
               + "resultSet");
         try {
            resultSet = createResultSet(preProcessedClientTasks, query);
            // Predecessor tasks are appended after the entity's own tasks.
            List<ResultItem> migrationHistoryTasks = getPreviousTasks(filter, preProcessedClientTasks, query, profiler);
            if (!migrationHistoryTasks.isEmpty()) {
               List<ResultItem> mergedTasks = new ArrayList<ResultItem>();
               mergedTasks.addAll(Arrays.asList(resultSet.items));
               mergedTasks.addAll(migrationHistoryTasks);
               resultSet.items = mergedTasks
                     .toArray(EMPTY_RESULT_ITEM_ARR);
            }

         } finally {
            profiler.stopTimer(resultSetTimer);
         }

      } catch (InterruptedException e) {
         // Rethrown so an interrupt is not turned into an error on the result.
         throw e;

      } catch (Exception e) {
         _logger.error("Error processing task adapter query: ", e);
         allExceptions.add((Exception) MixedUtil.getMethodFault(e));

         // Any other failure yields an empty result that carries the unwrapped fault together with
         // the errors collected so far.
         resultSet = new ResultSet();
         resultSet.totalMatchedObjectCount = 0;
      }

      if (allExceptions.size() > 0) {
         resultSet.error = new CompositeException(allExceptions);
      }

      return resultSet;
   }

   /**
    * Gets a list of callable for fetching the most recent {@code maxCount} tasks for
    * each VC from the data service.
    * The method also filters the tasks by user and root task.
    */
   private List<Callable<List<TaskInfo>>> getRecentTaskInfoCallables(
         final TaskFilter filter, 
         List<TaskCollectorData> taskCollectorList, 
         final CopyOnWriteArrayList<Exception> allExceptions,
         final Set<String> rootTaskKeys, 
         final int maxCount) {

      List<Callable<List<TaskInfo>>> calls = new ArrayList<Callable<List<TaskInfo>>>(
            taskCollectorList.size());
      
      for (final TaskCollectorData currentCollectorData : taskCollectorList) {
         Callable<List<TaskInfo>> call = new Callable<List<TaskInfo>>() {

            public List<TaskInfo> call() throws Exception {
               ResultSet resultSet = getRecentTasks(currentCollectorData, allExceptions);

               if (resultSet != null && resultSet.error != null) {
                  // At least part of the recent tasks failed - filter out
                  // permission errors (and if no errors remain, don't set the
                  // error returned in the result)
                  Exception filteredError = _taskSearchHelper
                        .filterPermissionExceptions((Exception) MixedUtil
                              .getMethodFault(resultSet.error));
                  if (filteredError != null) {
                     allExceptions.add(filteredError);
                  }
               }
               List<TaskInfo> taskInfos = getTasksFromResultSet(filter, resultSet,
                     currentCollectorData, rootTaskKeys);

               // Trimmed per VC before the merge, so each VC contributes at most maxCount tasks.
               List<TaskInfo> latestTaskInfos = getMostRecentTasks(taskInfos, maxCount);

               return latestTaskInfos;
            }
         };
         
         calls.add(call);
      }
      
      return calls;
   }

   /**
    * Gets a list of callables for reading from each VC and collecting 
    * a filtered sequence of tasks.
    */
   private List<Callable<List<TaskInfo>>> getCollectorTaskInfoCallables(
         List<TaskCollectorData> taskCollectorList, 
         final TaskFilter filter,
         final CopyOnWriteArrayList<Exception> allExceptions,
         final Set<String> rootTaskKeys) {

      List<Callable<List<TaskInfo>>> calls = new ArrayList<Callable<List<TaskInfo>>>(taskCollectorList.size());
      
      // Decides the paging rules in getTasksFromCollector: with several VCs, pages before the
      // requested one are kept for the merge.
      final boolean isMultiVc = taskCollectorList.size() > 1;
      for (final TaskCollectorData currentCollectorData : taskCollectorList) {
         
         Callable<List<TaskInfo>> call = new Callable<List<TaskInfo>>() {
           public List<TaskInfo> call() throws Exception {                    
             return getTaskInfosFromVc(filter, currentCollectorData,
                     allExceptions, rootTaskKeys, isMultiVc);
            }
         };
         
         calls.add(call);
      }
      
      return calls;
   }

   /**
    * When fewer tasks than requested were found, fetches the missing tasks of
    * the entity's predecessor in the migration history.
    */
   private List<ResultItem> getPreviousTasks(TaskFilter filter, 
         Collection<ClientTaskInfo> preProcessedClientTasks,
         QuerySpec query, ExecutionProfiler profiler)
               throws InterruptedException {

      if (!ArrayUtil.isNullOrEmpty(filter.migrationHistoryList) && preProcessedClientTasks.size() < filter.count) {
         // Requires an info.entity constraint whenever a migration history is given, since the
         // entity is read without a null check.
         ManagedObjectReference entity = filter.taskFilterSpec.entity.entity;

         // For example, count 50 with 30 tasks found asks the predecessor for 20.
         int missingTasks = filter.count - preProcessedClientTasks.size();
         // finding the entity's predecessor (element after the entity) in the migration history
         ManagedObjectReference prevEntity = null;
         // The predecessor is the element after the entity, so the loop stops one short of the
         // end, as the last element has none. If the entity appears more than once, the last match
         // wins.
         for (int i=0; i<filter.migrationHistoryList.length - 1; i++) {
            if (ManagedObjectUtil.areEqual(entity, filter.migrationHistoryList[i])) {
               prevEntity = filter.migrationHistoryList[i + 1];
            }
         }
         
         if (prevEntity == null) {
            // no predecessor in the migration history
            return Collections.emptyList();
         } else {
            QuerySpec replacementQuerySpec = _taskSearchHelper.makeReplacementQuerySpec(query, prevEntity, missingTasks);
            // processQuery is reentered here, so the replacement query follows the same rules,
            // including this lookup when its filter again carries a migration history.
            ResultSet processedQuery = processQuery(replacementQuerySpec, profiler);
            if (processedQuery == null) {
               // query not supported, return empty list
               return Collections.emptyList();
            } else {
               ResultItem[] previousTasks = processedQuery.items;
               if (previousTasks != null && previousTasks.length != 0) {
                  return Arrays.asList(previousTasks);
               } else {
                  // processing of the query executed ok but found nothing
                  return Collections.emptyList();
               }
            }
         }
      } else {
         // migration history is not needed
         return Collections.emptyList();
      }
   }

   private static ResultSet createResultSet(Collection<ClientTaskInfo> preProcessedTasks, QuerySpec query) {

      ResultSet resultSet = new ResultSet();
      // The count is the number of tasks returned here, not of all matching tasks.
      resultSet.totalMatchedObjectCount = preProcessedTasks.size();

      resultSet.items = new ResultItem[preProcessedTasks.size()];

      int i = 0;
      for (ClientTaskInfo taskInfo : preProcessedTasks) {
         ResultItem resultItem = new ResultItem();
         PropertyValue propVal = new PropertyValue();
         propVal.propertyName = "info";
         // the value is the ClientTaskInfo, not the TaskInfo
         propVal.value = taskInfo;

         resultItem.properties = new PropertyValue[] { propVal };
         resultItem.resourceObject = taskInfo.taskRef;

         resultSet.items[i++] = resultItem;
      }
      return resultSet;
   }

   /**
    * Creates a filter that contains the needed information for querying task
    * collectors, like the root task keys or entity information. <li>Task User
    * <li>The Task Query Count. <li>If a constraint exist put it in an array
    * <li>Exclude/include recent tasks or active tasks.
    */
   private static TaskFilter getFilter(QuerySpec query) {
      TaskFilter filter = new TaskFilter();
      
      // A null maxResultCount or -1 falls back to 50; zero and other negative values are kept as
      // they are. An info.maxResultsPerSource constraint, if given, overrides this count later.
      filter.count = (query.resultSpec.maxResultCount != null) ? query.resultSpec.maxResultCount : -1;
      if (filter.count == -1) {
         filter.count = DEFAULT_RESULTS_PER_REQUEST;
      }

      filter.taskFilterSpec = new TaskFilterSpec();

      /*
       * A single property constraint and the nested constraints of a
       * composite constraint are both collected into one array.
       */

      Constraint queryConstraint = query.resourceSpec.constraint;
      if (null == queryConstraint) {
         return filter;
      }

      Constraint[] multipleConstraints;
      if (queryConstraint instanceof PropertyConstraint) {
         multipleConstraints = new PropertyConstraint[] { (PropertyConstraint) queryConstraint };

      } else if (queryConstraint instanceof CompositeConstraint) {
         CompositeConstraint compositeConstraint = ((CompositeConstraint) queryConstraint);
         multipleConstraints = compositeConstraint.nestedConstraints;
      } else {
         String errorMessage = "Invalid query constraint for TaskDataAdapter: "
               + queryConstraint.getClass().getName();

         _logger.error(errorMessage);
         throw new IllegalArgumentException(errorMessage);
      }

      // Constraints apply in order, so a later one for the same property overwrites an earlier
      // one. The operator of a composite constraint is not read; all nested constraints are
      // applied together.
      for (Constraint constraint : multipleConstraints) {
         if (constraint instanceof PropertyConstraint
               && (((PropertyConstraint) constraint).comparator.equals(Comparator.EQUALS))) {
            Object value = ((PropertyConstraint) constraint).comparableValue;
            String propertyName = ((PropertyConstraint) constraint).propertyName;

            if ("info.initiator".equals(propertyName)) {
               filter.taskFilterSpec.userName = (TaskFilterSpec.ByUsername) value;

            } else if ("info.entity".equals(propertyName)) {
               filter.taskFilterSpec.entity = new TaskFilterSpec.ByEntity();
               filter.taskFilterSpec.entity.entity = (ManagedObjectReference) value;
               // Recursion all makes the collector include tasks of the entity's descendants as
               // well as the entity itself.
               filter.taskFilterSpec.entity.recursion = TaskFilterSpec.RecursionOption.all;

            } else if ("info.recentTasks".equals(propertyName)) {
               filter.recentTasks = true;

            } else if ("info.activeTasks".equals(propertyName)) {
               // Restricts the collector to running and queued tasks.
               filter.taskFilterSpec.state = new TaskInfo.State[] {
                     TaskInfo.State.running, TaskInfo.State.queued };

               filter.activeTasks = true;
            } else if ("info.rootTasks".equals(propertyName)) {
               // The value must be an array; each key is taken through toString.
               Object[] arrayValue = ((Object[]) value);
               String[] stringValues = new String[arrayValue.length];
               for (int i = 0; i < stringValues.length; i++) {
                  stringValues[i] = arrayValue[i].toString();
               }

               filter.rootTaskKey = stringValues;
            } else if ("info.maxResultsPerSource".equals(propertyName)) {
               filter.count = (Integer)value;
            } else if ("info.currentPage".equals(propertyName)) {
               filter.currentPage = (Integer)value;
            } else if (propertyName.equals("migrationHistoryList")) {
               filter.migrationHistoryList = createMORArray((Object[])value);
            } else if (propertyName.equals("requestingPrevPage")) {
               filter.requestingPrevPage = (Boolean)value;
            } else {
               throw new IllegalArgumentException("Invalid property constraint "
                     + propertyName);
            }
         } else {
            // A non-property constraint or a comparator other than EQUALS is logged and skipped,
            // while an unknown property name throws.
            String errorMessage = "Invalid query constraint or comparator in TaskDataAdapter: "
                  + constraint.getClass().getName();

            _logger.error(errorMessage);
         }
      }

      return filter;
   }

   /**
    * Queries the data service for the recent tasks of the collector's task
    * manager. Failures are added to {@code errors} and null is returned.
    */
   private ResultSet getRecentTasks(TaskCollectorData collectorData, List<Exception> errors) {
      QuerySpec taskQuerySpec = _taskSearchHelper.getRecentTasksQuerySpec(collectorData.moRef);

      ResultSet result = null;
      try {
         result = QueryUtil.getData(_dataService, taskQuerySpec);
      } catch (Exception e) {
         errors.add(e);
      }

      return result;
   }

   /**
    * Gets the subset of {@code tasks} corresponding to the currently requested
    * page described by {@code filter}.
    */
   private static List<TaskInfo> getRequestedPage(TaskFilter filter, List<TaskInfo> tasks) {
      // Because of backward compatibility (current page means different things in a single VC and across multiple VCs)
      int startIndex = filter.count * filter.currentPage;
      // For example, count 50 and currentPage 2 give startIndex 100, so a list of 120 yields its
      // last 20 tasks and a list of 100 or fewer yields none.
      if (tasks.size() <= startIndex) {
         // No more elements exist (for example, when removing tasks, the number of pages may decrease)
         return Collections.emptyList();
      }

      return new ArrayList<TaskInfo>(tasks.subList(startIndex, tasks.size()));
   }

   private List<TaskInfo> getTasksFromResultSet(TaskFilter filter,
         ResultSet result, TaskCollectorData collectorData, Set<String> rootTaskKeys) {
      
      if (result == null) {
         return Collections.emptyList();
      }

      String taskOwner = filter.getUsername();
      if (taskOwner != null) {
         // When the filter names a user, the owner checked is the session user of this VC; the
         // name in the filter only signals that user filtering applies. Without one, taskOwner
         // stays null.
         taskOwner = _taskSearchHelper.getSessionUser(collectorData.moRef);
      }
      
      ResultItem[] items = result.items;
      if (items == null || items.length == 0) {
         return Collections.emptyList();
      }

      List<TaskInfo> tasks = new ArrayList<TaskInfo>(items.length);
      for (ResultItem resultItem : items) {
         if (resultItem.properties == null || resultItem.properties.length == 0) {
            continue;
         }
         // Only the first property is inspected; items whose value is not a TaskInfo are skipped.
         if (resultItem.properties[0] == null
               || !(resultItem.properties[0].value instanceof TaskInfo)) {
            continue;
         }

         TaskInfo recentTaskInfo = (TaskInfo) resultItem.properties[0].value;

         if (_taskSearchHelper.taskBelongsToUser(recentTaskInfo, taskOwner) 
               && taskIncludedInRootFilter(rootTaskKeys, recentTaskInfo)) {
            tasks.add(recentTaskInfo);
         }

      }
      return tasks;
   }

   /**
    * Returns at most count tasks in ascending start-time order, oldest first. Tasks without a
    * start time are dropped, and since the map key is the start time in milliseconds, at most one
    * task per start time is kept. For example, with count 2 and start times 10, 30, 20, the map
    * holds {10, 30} after two tasks; 20 is newer than 10, so 10 is replaced and the result is [20,
    * 30]. An empty input list is returned as the same instance.
    */
   private static List<TaskInfo> getMostRecentTasks(List<TaskInfo> taskInfos, int count) {
      // Use a SortedMap in order to order the tasks in ascending
      // order by start time and filter the 'count' most recent ones
      assert count > 0;

      if (taskInfos.isEmpty()) {
         return taskInfos;
      }

      // If the 'count' is reached the older tasks are removed
      SortedMap<Long, TaskInfo> sortedTasks = new TreeMap<Long, TaskInfo>();

      for (TaskInfo info : taskInfos) {
         Calendar startTimeCal = info.startTime;
         if (startTimeCal == null) {
            // Ignore tasks without a start time
            continue;
         }

         long curTime = startTimeCal.getTimeInMillis();

         if (sortedTasks.size() < count) {
            sortedTasks.put(curTime, info);
         } else {
            Long firstKey = sortedTasks.firstKey();

            // Current task is older than the oldest in our list of 'count' tasks
            // => Ignore it
            if (curTime <= firstKey) {
               continue;
            }

            // Replace the oldest task with the newest one
            sortedTasks.remove(firstKey);
            sortedTasks.put(curTime, info);
         }
      }

      return new ArrayList<TaskInfo>(sortedTasks.values());
   }

   private Map<TaskInfo, ClientTaskInfo> getClientTaskInfos(List<TaskInfo> taskInfos) {
      Map<TaskInfo, ClientTaskInfo> taskInfosMap = new LinkedHashMap<TaskInfo, ClientTaskInfo>(
            taskInfos.size());

      for (TaskInfo taskInfo : taskInfos) {
         taskInfosMap.put(taskInfo, _taskSearchHelper.getClientTaskInfo(taskInfo));
      }

      return taskInfosMap;
   }

   /**
    * Collects the entities and managed object results of the tasks, excluding
    * the entities that were removed from the ClientTaskInfo during post
    * processing.
    */
   private static Set<ManagedObjectReference> getUniqueEntities(Map<TaskInfo, ClientTaskInfo> taskInfoMap) {
      Set<ManagedObjectReference> result = new HashSet<ManagedObjectReference>();
      for (TaskInfo taskInfo : taskInfoMap.keySet()) {
         if (taskInfo.entity != null) {
            result.add(taskInfo.entity);
         }
         if (taskInfo.result != null && (taskInfo.result instanceof ManagedObjectReference)) {
            result.add((ManagedObjectReference) taskInfo.result);
         }
      }

      for (Map.Entry<TaskInfo, ClientTaskInfo> entry : taskInfoMap.entrySet()) {
         TaskInfo taskInfo = entry.getKey();
         ClientTaskInfo clientTaskInfo = entry.getValue();
         // The result is a set, so an entity dropped for one task is removed even if another task
         // still refers to it.
         if (taskInfo.entity != null && clientTaskInfo.entity == null) {
            // Remove entities that are there, but are filtered out after post
            // processing
            result.remove(taskInfo.entity);
         }
      }
      return result;
   }

   /**
    * Gets the set of unique "root" ids from the task filter
    */
   private static Set<String> getRootTasks(TaskFilter filter) {
      String[] rootTasksArray = filter.rootTaskKey;
      if (null == rootTasksArray) {
         return null;
      }

      HashSet<String> rootTasks = new HashSet<String>(rootTasksArray.length);

      Collections.addAll(rootTasks, rootTasksArray);

      return rootTasks;
   }

   /**
    * Collects the TaskInfos from the TaskCollector of the current VC and
    * removes the collector afterwards.
    */
   private static List<TaskInfo> getTaskInfosFromVc(
         TaskFilter filter,
         TaskCollectorData collectorData, 
         List<Exception> errors,
         Set<String> rootTaskKeys, boolean isMultiVC) {

      List<TaskInfo> taskInfos = null;

      boolean hasRootTaskFilter = rootTaskKeys != null;

      try {
         // Reset moves the collector back to the newest tasks before getLatestPage is read.
         collectorData.collector.reset();
         taskInfos = getTasksFromCollector(filter, collectorData, rootTaskKeys, hasRootTaskFilter, isMultiVC);

      } catch (Exception ex) {
         // Unwrap the method fault
         errors.add((Exception) MixedUtil
               .getMethodFault(ex));

      } finally {
         // Cleanup
         try {
            // Each collector is a server-side object and is removed after a single read, whatever
            // the outcome; the field is nulled so it cannot be used again.
            collectorData.collector.remove();
         } catch (Exception ex) {
            _logger.error("Error while removing collector", ex);
         }
         collectorData.collector = null;
      }

      // Null on failure; the caller skips null results.
      return taskInfos;
   }

   private static List<TaskInfo> getTasksFromCollector(TaskFilter filter,
         TaskCollectorData collectorData, Set<String> rootTaskKeys,
         boolean hasRootTaskFilter, boolean isMultiVC) {

      TaskInfo[] nextTasks = collectorData.collector
            .getLatestPage();

      List<TaskInfo> tasks = new ArrayList<TaskInfo>();

      int pageIdx = 0;

      // Walks back from the latest page to the requested one, one readPrev call per page. The walk
      // stops early when a page holds fewer than count tasks, since no older ones exist. Pages
      // passed on the way are kept only for several VCs or a root filter, where the list is later
      // cut or filtered. A single VC without a root filter returns just the last page read. For
      // example, currentPage 2 and count 50 read the latest page plus two older ones, up to 150
      // tasks when all are kept.
      while (pageIdx < filter.currentPage && nextTasks != null
            && nextTasks.length >= filter.count) {
         if (isMultiVC || hasRootTaskFilter) {
            Collections.addAll(tasks, nextTasks);
         }

         nextTasks = collectorData.collector.readPrev(filter.count);

         pageIdx++;
      }

      if (nextTasks != null) {
         Collections.addAll(tasks, nextTasks);
      }

      // Get a few more tasks in order for root key filtering to succeed, if
      // we have requested to filter tasks with a root task key
      if (rootTaskKeys != null) {
         tasks = filterRootTasks(collectorData, filter, tasks, rootTaskKeys, nextTasks);

         // Because of backward compatibility (current page means different things in a single VC and across multiple VCs)
         if (!isMultiVC && filter.currentPage > 0) {
            // A single VC with a root filter kept the earlier pages for filtering, so the
            // requested page is cut out here.
            tasks = getRequestedPage(filter, tasks);
         }
      }

      return tasks;
   }

   /**
    * Gets the tasks to be included (i.e., those associated with the "root" tasks) and loads data to include more tasks (from previous pages) if the root filter removes many from the first page.
    * Depending on the page size requested and the (arbitrary) ordering of the tasks it is possible that some tasks included in the first page are filtered out
    * and others previously unseen should be included instead.
    */
   private static List<TaskInfo> filterRootTasks(TaskCollectorData collectorData, TaskFilter filter, List<TaskInfo> tasks,
         Set<String> rootTaskKeys, TaskInfo[] nextTasks) {
      List<TaskInfo> filteredTasks = new ArrayList<TaskInfo>(tasks.size());
      for (TaskInfo t : tasks) {
         if (taskIncludedInRootFilter(rootTaskKeys, t)) {
            filteredTasks.add(t);
         }
      }
      int tasksRemoved = tasks.size() - filteredTasks.size();
      if (tasksRemoved == 0) {
         return tasks;
      }

      tasks = filteredTasks;

      // countLeft is the number of tasks the root filter removed. Older pages are read only while
      // the previous page was full, and matches beyond countLeft are trimmed to the newest ones.
      // For example, if 12 of 50 tasks fail the filter, older pages are read until 12 matching
      // tasks are added or a short page is reached.
      int countLeft = tasksRemoved;

      // Some tasks were removed, so others have to be added in their place.
      // The collector is asked for previous pages of tasks until enough
      // matching tasks are found or no full page is left.
      while (countLeft > 0 && nextTasks != null && nextTasks.length == filter.count) {
         nextTasks = collectorData.collector.readPrev(filter.count);

         if (nextTasks == null) {
            break;
         }

         filteredTasks = new ArrayList<TaskInfo>(nextTasks.length);
         for (TaskInfo t : nextTasks) {
            if (taskIncludedInRootFilter(rootTaskKeys, t)) {
               filteredTasks.add(t);
            }
         }

         if (filteredTasks.size() > countLeft) {
            // found too many matched tasks in these tasks
            filteredTasks = getMostRecentTasks(filteredTasks, countLeft);
         }
         tasks.addAll(filteredTasks);

         countLeft -= filteredTasks.size();
      }

      return tasks;
   }

   private static TaskCollectorData getCollectorForService(
         VcService vcService, TaskFilter filter, List<Exception> errors) {
      TaskCollectorData collectorData = null;
      collectorData = new TaskCollectorData();

      try {
         ServiceInstanceContent serviceInstanceContent = vcService.getServiceInstanceContent();
         collectorData.moRef = serviceInstanceContent.taskManager;
         collectorData.taskManager = (TaskManager) ManagedObjectUtil.getManagedObject(serviceInstanceContent.taskManager);

         // Recent tasks come from the data service, so no history collector is created for them
         // and none needs removing.
         if (!filter.recentTasks) {
            TaskHistoryCollector collector = (TaskHistoryCollector) ManagedObjectUtil.getManagedObject(collectorData.taskManager
                  .createCollector(filter.taskFilterSpec));
            collectorData.collector = collector;

            // The page size decides how many tasks getLatestPage returns and matches the count
            // used by readPrev.
            collector.setLatestPageSize(filter.count);
         }

         collectorData.vcName = VcServiceUtil.getServiceName(vcService
               .getServiceGuid());

      } catch (Exception e) {
         errors.add((Exception) MixedUtil.getMethodFault(e));
         // Null marks a failed VC; its error is already in errors and the VC is left out.
         if (collectorData.collector != null) {
            try {
               collectorData.collector.remove();
            } catch (Exception ex) {
               _logger.error("Error while removing collector", ex);
            }
         }
         collectorData = null;
      }

      return collectorData;
   }

   /**
    * Creates a list of task collectors. The entity filter is used to decide if
    * tasks from all VCs are going to be fetched or only from the VC where the
    * entity in question lives.
    * 
    * @param filter
    *           the task filter
    * @param queryErrors
    *           any exceptions that occurred while querying will be added to
    *           this list
    */
   private static List<TaskCollectorData> createTaskCollectors(
         TaskFilter filter, List<Exception> queryErrors)
         throws InterruptedException {

      TaskFilterSpec spec = filter.taskFilterSpec;
      // An entity lives in one VC, found through the server GUID of its reference, so only that
      // VC's collector is created.
      if (spec.entity != null && spec.entity.entity != null) {
         // take only the task collector of the VC which manages the entity of
         // interest
         String vcServiceGuid = spec.entity.entity.getServerGuid();
         VcService vcService = VimSessionUtil.getService(vcServiceGuid);
         TaskCollectorData collectorData = getCollectorForService(vcService,
               filter, queryErrors);
         if (collectorData == null) {
            return Collections.emptyList();
         }
         return Collections.singletonList(collectorData);
      }

      // getTaskCollectors needs a thread-safe list because its callables add errors from pool
      // threads.
      CopyOnWriteArrayList<Exception> currentExceptions = new CopyOnWriteArrayList<Exception>();
      List<TaskCollectorData> ret = getTaskCollectors(filter, currentExceptions);
      queryErrors.addAll(currentExceptions);
      return ret;
   }

   /**
    * Gets data specific to each VC.
    */
   private static List<TaskCollectorData> getTaskCollectors(
         final TaskFilter filter,
         final CopyOnWriteArrayList<Exception> currentExceptions)
         throws InterruptedException {
      LinkedVcGroupRegistry linkedVcGroupRegistry = VimSessionUtil
            .getLinkedVcGroupRegistry();

      if (linkedVcGroupRegistry == null) {
         _logger.error("TaskSearchAdapter not able to retrieve linked VC group registry");
         return Collections.emptyList();
      }

      // One callable per VC, executed in parallel.
      List<Callable<TaskCollectorData>> vcCollectorList = new ArrayList<Callable<TaskCollectorData>>();

      final LinkedVcGroup[] startupVcgs = linkedVcGroupRegistry.getUtils()
            .getStartupLinkedVcGroups();

      // Every VC of every startup linked group gets its own callable, and all run in parallel.
      for (int i = 0, length = startupVcgs.length; i < length; i++) {
         LinkedVcGroup linkedVcGroup = startupVcgs[i];
         for (final VcService currentVcService : linkedVcGroup.getVcServices()) {
            Callable<TaskCollectorData> call = new Callable<TaskCollectorData>() {

               public TaskCollectorData call() throws Exception {
                  return getCollectorForService(currentVcService, filter, currentExceptions);
               }
            };

            vcCollectorList.add(call);
         }
      }

      List<? extends ExecutorUtil.TaskResult> callResults = ExecutorUtil.executeTasks(vcCollectorList, EXECUTOR);

      List<TaskCollectorData> tempCollectors = new ArrayList<TaskCollectorData>(callResults.size());

      for (ExecutorUtil.TaskResult callResult : callResults) {

         if (callResult.getResult() == null) {
            continue;
         }

         tempCollectors.add((TaskCollectorData) callResult.getResult());

         Exception methodException = callResult.getException();
         if (methodException != null) {
            currentExceptions.add(methodException);
         }
      }

      return tempCollectors;
   }

   private static ManagedObjectReference[] createMORArray(Object[] mors) {
      ManagedObjectReference[] mor = new ManagedObjectReference[mors.length];
      for (int i = 0; i < mors.length; i++) {
         mor[i] = (ManagedObjectReference)mors[i];
      }

      return mor;
   }

   private static Boolean taskIncludedInRootFilter(Set<String> rootTaskKeys, TaskInfo taskInfo) {
      // Null means no root filter was given, so every task passes.
      if (rootTaskKeys == null) {
         return true;
      }

      String taskKey = taskInfo.key;
      String rootTaskKey = taskInfo.rootTaskKey;

      // A task passes when it is itself one of the root tasks or has one of them as its root.
      return rootTaskKeys.contains(taskKey) || rootTaskKeys.contains(rootTaskKey);
   }

   private static void handleExecutionException(String errorMessage,
         ExecutionException e) throws InterruptedException {
      Throwable cause = e.getCause();
      // Rethrowing keeps an interrupt visible to the caller instead of turning it into a logged
      // error.
      if (cause instanceof InterruptedException) {
         throw (InterruptedException) cause;
      }

      if (cause instanceof Error) {
         throw (Error) cause;
      }

      _logger.error(errorMessage, cause);
   }

   private String taskSearchAdapterPrefix(String queryName) {
      return TASK_SEARCH_ADAPTER_PREFIX + "." + queryName + ".";
   }

   /**
    * Contains all the necessary data about the filters that are used for
    * tasks.
    */
   static class TaskFilter {

      /** the same as the query.resultSpec.maxResultCount */
      int count;

      /** the filter that is used to read the task collector */
      TaskFilterSpec taskFilterSpec;

      /**
       * Has 'true' value only when the constraints contain info.activeTasks.
       * The value is false by default.
       */
      boolean activeTasks;

      /**
       * Has 'true' value only if info.recentTasks constraint is provided the
       * value is 'false' by default
       */
      boolean recentTasks;

      /**
       * Root task keys from info.rootTasks; null when no root filter is given.
       */
      String[] rootTaskKey;

      /**
       * The zero-based page number requested by the query.
       */
      int currentPage;

      /**
       * Migration history of the filtered entity. The entry following the
       * entity is used to fetch its earlier tasks when fewer than
       * {@code count} tasks were found.
       */
      public ManagedObjectReference[] migrationHistoryList;

      /**
       * True when a request is sent for the previous page; true by default.
       */
      public boolean requestingPrevPage = true;

      String getUsername() {
         if (taskFilterSpec == null) {
            return null;
         }

         TaskFilterSpec.ByUsername byUsername = taskFilterSpec.userName;
         if (byUsername != null && byUsername.userList != null && byUsername.userList.length > 0) {
            // Only the first user of the list is returned.
            return taskFilterSpec.userName.userList[0];
         }

         return null;
      }
   }

   private static final int DEFAULT_RESULTS_PER_REQUEST = 50;

   private static final String TASK_SEARCH_ADAPTER_PREFIX = "taskSearchAdapter";

   private static final String POOL_NAME = "task-search-adapter-pool";
   /**
    * One static pool shared by every adapter instance and request; it runs the extra queries, the
    * per-VC collector setup and the task reads.
    */
   private static final ExecutorService EXECUTOR = ThreadPoolFactory
         .newQueingCachedThreadPool(400, new WorkerThreadFactory(POOL_NAME),
               10, TimeUnit.MINUTES, 1, TimeUnit.MINUTES,
               QueuingCachedThreadPool.TaskExpirationPolicy.CALLER_RUNS);

   static final String PROVIDED_ODT_TYPE = "vsphere:Task";
   private static final String[] PROVIDED_TYPES = { PROVIDED_ODT_TYPE };

   private final DataService _dataService;
   private final ClientTaskInfoPostProcessor _taskPostProcessor;
   private final TaskSearchHelper _taskSearchHelper;

}
