/*
 * Serves the vsphere:Task data type. For each query spec, getData checks that the first requested
 * property is "info" and turns the query's property constraints into a ClientTaskFilter. It then
 * walks the task registry in ascending order, collecting accepted tasks, and cuts out the
 * requested page. Tasks whose texts have localized resources are swapped for copies, and TaskUtil
 * builds the result set. A query that fails the check yields a null result set at its index, and
 * an unrecognized constraint property throws, failing the whole request.
 */
package com.vmware.vsphere.client.task.impl;

import com.vmware.vim.binding.vim.TaskFilterSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vise.core.model.monitor.ClientTaskInfo;
import com.vmware.vise.core.model.monitor.TaskState;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.DataProviderAdapter;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.type;
import com.vmware.vise.util.ObjectUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vsphere.client.task.TaskIteratorSpec;
import com.vmware.vsphere.client.task.TaskRegistry;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@type("vsphere:Task")
public class ClientTaskInfoProvider implements DataProviderAdapter {
   /**
    * 1000 ms × 60 × 10 = 600000 ms; when recent tasks are requested, tasks timed before now minus
    * this span are not iterated.
    */
   private static final long RECENT_TASKS_LIMIT_IN_MILLIS = 1000 * 60 * 10; // 10 minutes
   private static final Log _logger = LogFactory.getLog(ClientTaskInfoProvider.class);
   private final TaskRegistry _taskRegistry;

   public ClientTaskInfoProvider(TaskRegistry taskRegistry) {
      _taskRegistry = taskRegistry;
   }

   @Override
   public Response getData(RequestSpec request) {
      ValidationUtil.paramsNotNull(request);
      QuerySpec[] querySpecs = request.querySpec;
      // Result sets line up by index with request.querySpec, one per query.
      ResultSet[] resultSets = new ResultSet[querySpecs.length];
      for (int i = 0; i < querySpecs.length; i++) {
         resultSets[i] = processQuery(querySpecs[i]);
      }

      Response response = new Response();
      response.resultSet = resultSets;
      return response;
   }

   private ResultSet processQuery(QuerySpec query) {
      if (!isValidTaskQuery(query)) {
         return null;
      }

      ClientTaskFilter filter = getFilter(query);
      List<ClientTaskInfo> results = getResults(filter);
      return TaskUtil.createResultSet(results, query);
   }

   private List<ClientTaskInfo> getResults(ClientTaskFilter filter) {
      /* Default batch size */
      int batchSize = 50;
      if (filter.getPage() != ClientTaskFilter.UNSPECIFIED_COUNT) {
         // Long arithmetic and the clamp keep large page numbers from overflowing int. For
         // example, page 2 with size 50 needs the first (2+1)*50 = 150 accepted tasks.
         long requestedSize = ((long) filter.getPage() + 1) * filter.getPageSize();
         batchSize = (int) Math.min(requestedSize, Integer.MAX_VALUE);
      }
      // The initial capacity is capped at 50, so a large requested size does not preallocate a
      // large list.
      List<ClientTaskInfo> tasks = new ArrayList<ClientTaskInfo>(Math.min(batchSize, 50));
      Iterator<ClientTaskInfo> taskIterator = getTaskIterator(filter.recentTasksOnly());
      // The loop stops only once the list is larger than batchSize, so up to batchSize + 1 tasks
      // are gathered; with no page set, up to 51 are returned.
      while (taskIterator.hasNext() && tasks.size() <= batchSize) {
         ClientTaskInfo taskInfo = taskIterator.next();
         if (filter.accepts(taskInfo)) {
            tasks.add(taskInfo);
         }
      }
      if (filter.getPage() != ClientTaskFilter.UNSPECIFIED_COUNT) {
         long start = (long) filter.getPage() * filter.getPageSize();
         // A page starting beyond the gathered tasks is empty. For example, page 3 of size 50 with
         // 120 matches gives start 150 > 120. When start equals the size, the subList below is
         // empty too.
         if (start > tasks.size()) {
            return Collections.emptyList();
         }
         // The end is clipped to the list size, so the last page may be short; page 2 of size 50
         // with 130 matches yields indices 100 to 130.
         long end = start + filter.getPageSize();
         if (end > tasks.size()) {
            end = tasks.size();
         }
         // subList is a view of the gathered list, and attemptLocalize's set calls write into that
         // view.
         tasks = tasks.subList((int) start, (int) end);
      }
      attemptLocalize(tasks);
      return tasks;
   }

   /**
    * Attempt to localize data that is part of the task object
    */
   private void attemptLocalize(List<ClientTaskInfo> tasks) {
      // Each task with a localized description, details or error message is replaced at its index
      // by a shallow copy carrying the localized texts, so the task objects obtained from the
      // registry are not modified.
      assert (tasks != null);
      if (tasks.isEmpty()) {
         // Nothing to do in case of empty tasks
         return;
      }
      // Resources under the "ClientTask" name are looked up through this class's own class loader.
      ClassLoader clientTaskContextClassLoader = ClientTaskInfoProvider.class
            .getClassLoader();
      for (int i = 0; i < tasks.size(); i++) {
         ClientTaskInfo task = tasks.get(i);
         // Try to localize the description, details and error message
         String localizedDescription = getLocalizedString(task.description,
               clientTaskContextClassLoader);
         String localizedDetails = getLocalizedString(task.details,
               clientTaskContextClassLoader);

         String localizedMessage = null;
         if (task.error != null) {
            localizedMessage = getLocalizedString(task.error.getMessage(),
                  clientTaskContextClassLoader);

            // Parameters are applied only to a message found in the resources. For example, a
            // localized pattern "Failed on {0}" with the parameter h1 becomes "Failed on h1".
            if (localizedMessage != null
                  && task.error instanceof ParametrizedMessageException) {
               Object[] messageParameters =
                     ((ParametrizedMessageException) task.error)
                           .getMessageParameters();
               localizedMessage =
                     MessageFormat.format(localizedMessage, messageParameters);
            }
         }

         boolean updateTask = localizedDetails != null ||
               localizedDescription != null ||
               localizedMessage != null;
         // if any of the localized data is updated, we also update the task object
         if (updateTask) {
            ClientTaskInfo newClientTaskInfo = (ClientTaskInfo) ObjectUtil
                  .shallowCopy(task, ClientTaskInfo.class);
            if (localizedDescription != null) {
               newClientTaskInfo.description = localizedDescription;
            }
            if (localizedDetails != null) {
               newClientTaskInfo.details = localizedDetails;
            }
            if (localizedMessage != null) {
               // The localized error becomes a plain MethodFault, so the original exception class
               // is not kept, but its stack trace is copied over.
               newClientTaskInfo.error = new MethodFault(localizedMessage);
               // Keep the stack trace of the original error
               newClientTaskInfo.error.setStackTrace(task.error.getStackTrace());
            }
            tasks.set(i, newClientTaskInfo);
         }
      }
   }

   /**
    * Tries to localize the given {@link String}, returns null if there is no
    * resource for the given {@link String} or it is not localizable
    *
    * @param origin
    * @param clientTaskContextClassLoader
    */
   private String getLocalizedString(String origin,
         ClassLoader clientTaskContextClassLoader) {
      // Null or empty input is never looked up and counts as not localizable.
      if (StringUtil.isNullOrEmpty(origin)) {
         return null;
      }
      String localized = ResourceUtil.getString("ClientTask", origin,
            clientTaskContextClassLoader);
      // Identity comparison: a result that is the very origin object counts as no localization,
      // and any other returned object, even an equal string, is used.
      if (localized != origin) {
         return localized;
      }
      return null;
   }

   /**
    * Returns an iterator instance that abides the request filter constraints
    */
   private Iterator<ClientTaskInfo> getTaskIterator(boolean getRecentTasksOnly) {
      Long minAge = null;
      if (getRecentTasksOnly) {
         minAge = System.currentTimeMillis() - RECENT_TASKS_LIMIT_IN_MILLIS;
      }
      // The cutoff goes into the first slot, maxAge, which the registry reads as a lower time
      // bound. The second slot stays null, so there is no upper bound and the constructor's
      // ordering check cannot throw.
      TaskIteratorSpec iteratorSpec =
            new TaskIteratorSpec(minAge, null, TaskIteratorSpec.Direction.ASCENDING);
      return _taskRegistry.iterator(iteratorSpec);
   }

   /**
    * Each level of the spec must be present and non-empty, and the first property name of the
    * first property spec must be "info".
    */
   private boolean isValidTaskQuery(QuerySpec query) {
      return query.resourceSpec != null
            && query.resourceSpec.propertySpecs != null
            && query.resourceSpec.propertySpecs.length != 0
            && query.resourceSpec.propertySpecs[0].propertyNames != null
            && query.resourceSpec.propertySpecs[0].propertyNames.length != 0
            && query.resourceSpec.propertySpecs[0].propertyNames[0].equals("info");
   }

   private ClientTaskFilter getFilter(QuerySpec query) {
      ClientTaskFilter filter = new ClientTaskFilter();

      Constraint constraint = query.resourceSpec.constraint;
      // With no constraint the filter is left at its defaults: no page, so the default batch of 50
      // is used, and no criteria.
      if (constraint == null) {
         return filter;
      }

      Constraint[] propertyConstraints;
      // A single property constraint is handled as a one-element array, and a composite
      // contributes its nested constraints. Nothing else of the composite is read, so each
      // accepted nested constraint narrows the same filter.
      if (constraint instanceof PropertyConstraint) {
         propertyConstraints =
               new PropertyConstraint[] { (PropertyConstraint) constraint };
      } else if (constraint instanceof CompositeConstraint) {
         CompositeConstraint compositeConstraint = (CompositeConstraint) constraint;
         propertyConstraints = compositeConstraint.nestedConstraints;
      } else {
         String errorMessage =
               "Invalid query constraint for task adapter: " + constraint.getClass().getName();
         _logger.error(errorMessage);
         throw new IllegalArgumentException(errorMessage);
      }

      // Malformed entries are logged and skipped: a non-property constraint, a non-EQUALS
      // comparator, an empty name, or a missing required value. Only an unrecognized property name
      // throws.
      for (Constraint iterConstraint : propertyConstraints) {
         if (!(iterConstraint instanceof PropertyConstraint)) {
            _logger.error("Invalid query constraint for task adapter: "
                  + iterConstraint.getClass().getName()
                  + ". Only property constraint accepted.");
            continue;
         }
         PropertyConstraint propertyConstraint = (PropertyConstraint) iterConstraint;
         if (!propertyConstraint.comparator.equals(Comparator.EQUALS)) {
            _logger.error("Invalid query comparator for task adapter. Expected 'EQUALS' but got '" +
                  propertyConstraint.comparator + "'");
            continue;
         }

         String propertyName = propertyConstraint.propertyName;
         if (StringUtil.isNullOrEmpty(propertyName)) {
            _logger.error("Property name in PropertyConstraint is null or empty");
            continue;
         }
         // Only the four properties named in propertyRequiresComparableValue need a value here;
         // activeTasks and requestingPrevPage never read theirs.
         if (propertyConstraint.comparableValue == null
               && this.propertyRequiresComparableValue(propertyName)) {
            _logger.error("The constraints comparable value is null but the property '" +
                  propertyName + "' requires a non-null target value.");
            continue;
         }

         Object comparableValue = propertyConstraint.comparableValue;

         if ("info.initiator".equals(propertyName)) {
            filter.addUserNames((TaskFilterSpec.ByUsername) comparableValue);
         } else if ("info.entity".equals(propertyName)) {
            // A non-reference value is logged and ignored, leaving the entity criterion unset.
            if (comparableValue instanceof ManagedObjectReference) {
               filter.setEntity((ManagedObjectReference) comparableValue);
            } else {
               _logger.error("Task target type of "
                     + comparableValue.getClass().getCanonicalName()
                     + " is not supported.");
            }
         } else if ("info.recentTasks".equals(propertyName)) {
            assert (propertyConstraint.comparableValue instanceof Boolean);
            filter.setRecentTasks((Boolean) propertyConstraint.comparableValue);
         } else if ("info.activeTasks".equals(propertyName)) {
            // NOTE: the 'activeTasks' propertyName is not included in the actual result.
            // Instead we get the results with RUNNING and QUEUED task states.
            filter.addTaskStates(TaskState.QUEUED);
            // Both states go into the filter's state set, so tasks in either state pass, and the
            // comparable value is not read.
            filter.addTaskStates(TaskState.RUNNING);
         } else if ("info.rootTasks".equals(propertyName)) {
            // The value must be an array whose elements are task key strings; each one becomes a
            // root task key.
            for (Object taskKey : (Object[]) comparableValue) {
               filter.addRootTaskKey((String) taskKey);
            }
         } else if ("info.maxResultsPerSource".equals(propertyName)) {
            // A negative size or page number throws from the filter's setter and fails the
            // request.
            filter.setPageSize((Integer) comparableValue);
         } else if ("info.currentPage".equals(propertyName)) {
            filter.setPage((Integer) comparableValue);
         } else if (propertyName.equals("requestingPrevPage")) {
            // accept and ignore
         } else {
            throw new IllegalArgumentException("Invalid property constraint " + propertyName);
         }
      }

      return filter;
   }

   /**
    * Names the properties whose constraint is skipped when its comparable value is null.
    */
   private boolean propertyRequiresComparableValue(String property) {
      return "info.initiator".equals(property)
            || "info.entity".equals(property)
            || "info.rootTasks".equals(property)
            || "info.maxResultsPerSource".equals(property);
   }
}
