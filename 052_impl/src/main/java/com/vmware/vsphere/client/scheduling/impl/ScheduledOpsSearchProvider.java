/*
 * Answers data-service queries for scheduled tasks, and registers itself for the
 * "vsphere:ScheduledTask" and "ScheduledTask" types when constructed. getData hands each QuerySpec
 * to processQuery. processQuery sends identity constraints to per-task property lookups, and
 * relational constraints to a search for every task attached to an inventory object. Both routes
 * resolve task references through the injected DataService and wrap vSphere task data into
 * platform ScheduledTaskInfo, name or ScheduledTaskExecutionInfo values, one ResultItem per task.
 * Execution history comes from the server's TaskManager through a temporary TaskHistoryCollector
 * per task, and malformed or unsupported queries yield a null ResultSet rather than an empty one.
 */
package com.vmware.vsphere.client.scheduling.impl;

import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.TaskFilterSpec;
import com.vmware.vim.binding.vim.TaskHistoryCollector;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.TaskManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.core.model.scheduling.ScheduledTaskExecutionInfo;
import com.vmware.vise.core.model.scheduling.ScheduledTaskInfo;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataProviderAdapter;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.task.TaskSearchHelper;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.common.util.SchedulingUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Data provider that supports the following queries:
 * <p>
 * Query all scheduled tasks targeted to an object.<br>
 * Request spec targetType (i.e ScheduledTask) <br>
 * Constraint type - RelationalConstraint<br>
 * Properties requested (i.e. scheduledTaskInfo)<br>
 * Constraint (relation='scheduledTask' and targetType=SOD type and target= managed object)<br>
 * <p>
 * Query scheduled task info for an object.<br>
 * Request spec targetType (i.e ScheduledTask)<br>
 * Constraint type - ObjectIdentityConstraint<br>
 * Properties Requested (i.e. scheduledTaskInfo)<br>
 * Constraint target (i.e. managed object)<br>
 *
 */
public class ScheduledOpsSearchProvider implements DataProviderAdapter {

   private static final Log _logger = LogFactory
         .getLog(ScheduledOpsSearchProvider.class);

   // The MAX_EXECUTION_INFO_LENGTH represent the max results for
   // ScheduledTaskExecutionInfo. We limit the presented
   // result to be not more that MAX_EXECUTION_INFO_LENGTH.
   private static final long MAX_EXECUTION_INFO_LENGTH = 5;

   /**
    * Datacenter properties that name its four top-level inventory folders;
    * getScheduledTaskForDCInventoryFolders follows each one as a relation.
    */
   private static String PROPERTY_HOST_FOLDER = "hostFolder";
   private static String PROPERTY_VM_FOLDER = "vmFolder";
   private static String PROPERTY_NETWORK_FOLDER = "networkFolder";
   private static String PROPERTY_STORAGE_FOLDER = "datastoreFolder";
   /**
    * Property holding the scheduled tasks attached to an inventory object; it is read directly for
    * most entities and from the inventory folders of a datacenter.
    */
   private static String PROPERTY_SCHEDULED_TASK = "scheduledTask";

   /**
    * Used for every property and relational lookup in this class.
    */
   private DataService _dataService = null;
   /**
    * Turns a vSphere TaskInfo into the client task model stored in each execution's
    * OperationResult.
    */
   private final TaskSearchHelper _taskSearchHelper;

   public ScheduledOpsSearchProvider(
         DataServiceExtensionRegistry registry,
         DataService dataService,
         TaskSearchHelper taskSearchHelper) {
      // Registers this adapter for both the prefixed and the unprefixed type names returned by
      // getProvidedTypes.
      registry.registerDataAdapter(this, getProvidedTypes());
      _logger.debug("Instance created");
      _dataService = dataService;
      _taskSearchHelper = taskSearchHelper;
   }

   /*
    * (non-Javadoc)
    *
    * @see
    * com.vmware.vise.data.query.DataProviderAdapter#getData(com.vmware.vise.data
    * .query.RequestSpec)
    */
   @Override
   public Response getData(RequestSpec request) {
      // A null request fails here with an exception instead of producing an empty Response.
      Validate.notNull(request);

      final QuerySpec requestSpecs[] = request.querySpec;
      // Results are positional: results[i] answers requestSpecs[i], so the response keeps the
      // caller's query order.
      final ResultSet results[] = new ResultSet[requestSpecs.length];

      for (int i = 0; i < requestSpecs.length; ++i) {
         final QuerySpec query = requestSpecs[i];
         try {
            // processQuery may return null for unsupported queries, and that slot then stays null
            // in the response.
            results[i] = processQuery(query);
         } catch (final Exception e) {
            _logger.error("Error retrieving scheduled operation info:", e);
            // A failing query is reported in its own slot with the exception attached, so the
            // remaining queries still run.
            results[i] = processException(e);
         } finally {
            // The null check is needed because unsupported queries leave no ResultSet to label;
            // failed queries are labeled as well.
            if (results[i] != null) {
               results[i].queryName = query.name;
            }
         }
      }

      final Response response = new Response();
      response.resultSet = results;
      return response;
   }

   private String[] getProvidedTypes() {
      final String types[] = { "vsphere:ScheduledTask",
            "ScheduledTask" };
      return types;
   }

   /**
    * Error result that reports zero matches and carries the exception for the caller; items are
    * left unset.
    */
   private ResultSet processException(Exception e) {
      final ResultSet result = new ResultSet();
      result.totalMatchedObjectCount = 0;
      result.error = e;
      return result;
   }

   /**
    * Dispatch depends only on the constraint's runtime type, and any other constraint kind yields
    * null, just like a missing resourceSpec.
    */
   private ResultSet processQuery(QuerySpec query) throws Exception {
      if (query.resourceSpec == null) {
         return newEmptyResultSet();
      }
      final Constraint constraint = query.resourceSpec.constraint;
      if (constraint instanceof ObjectIdentityConstraint) {
         return processObjectIdentityQuery(query);
      } else if (constraint instanceof RelationalConstraint) {
         return processRelationalQuery(query);
      } else {
         return null;
      }
   }

   /**
    * Handles queries whose target is a scheduled task itself, such as reading scheduledTaskInfo
    * for one task. The target must be a ManagedObjectReference and the targetType must be exactly
    * "vsphere:ScheduledTask", so the unprefixed name, though registered, gets no data here.
    */
   ResultSet processObjectIdentityQuery(QuerySpec query) throws Exception {
      final ObjectIdentityConstraint constraint = (ObjectIdentityConstraint) query.resourceSpec.constraint;

      if (!(constraint.target instanceof ManagedObjectReference)) {
         return newEmptyResultSet();
      }
      final ManagedObjectReference entity = (ManagedObjectReference) constraint.target;
      final PropertySpec[] props = query.resourceSpec.propertySpecs;
      // Check the target type
      final String targetType = query.resourceSpec.constraint.targetType;
      if (!"vsphere:ScheduledTask".equals(targetType)) {
         return newEmptyResultSet();
      }
      return processScheduledTaskQuery(entity, props);
   }

   /*
    * Get the scheduled tasks targeted to a given entity
    */
   private List<ManagedObjectReference> getScheduledTasks(ManagedObjectReference entity)
         throws Exception {

      // Tasks are gathered in taskRefs from up to two sources and copied into result at the end;
      // duplicates are not filtered, so a task returned by both sources would appear twice.
      final List<ManagedObjectReference> result = new ArrayList<ManagedObjectReference>();
      List<ManagedObjectReference> taskRefs = new ArrayList<ManagedObjectReference>();

      // in the case when we ask for tasks on root folder we must return all
      // the scheduled operations registered to that VC instance.
      if (ManagedObjectUtil.isRootFolder(entity)) {
         // For the root folder, every ScheduledTask on the same server is returned, matched by
         // server GUID, instead of only the tasks attached to the folder itself.
         taskRefs = getAllVcScheduledTasks(entity.getServerGuid());
      } else {
         final ManagedObjectReference[] entityTasks = (ManagedObjectReference[]) QueryUtil
               .getProperty(_dataService, entity, PROPERTY_SCHEDULED_TASK);
         // A null property value means no tasks are attached, and the list stays empty.
         if (entityTasks != null) {
            taskRefs.addAll(Arrays.asList(entityTasks));
         }
      }

      // fetch the scheduledTasks registered on inventory folders
      if (ManagedObjectUtil.isOfType(entity, Datacenter.class)) {
         // A datacenter also reports the tasks of its host, VM, network and datastore folders;
         // each returned property value is an array of task references appended to taskRefs.
         final ResultSet rs = getScheduledTaskForDCInventoryFolders(entity);
         for (final ResultItem ri : rs.items) {
            for (final PropertyValue prop : ri.properties) {
               final ManagedObjectReference[] inventoryFoldersTasks = (ManagedObjectReference[]) prop.value;
               taskRefs.addAll(Arrays.asList(inventoryFoldersTasks));
            }
         }
      }

      result.addAll(taskRefs);

      return result;
   }

   /*
    * Returns scheduledTask property for Host, VM, Network and Datastore inventory folders
    */
   private ResultSet getScheduledTaskForDCInventoryFolders(ManagedObjectReference datacenter)
         throws Exception {
      // Each relational constraint selects the Folder reached from the datacenter through one
      // folder property. Combining the four with OR fetches the scheduledTask property of up to
      // four folders in a single query.
      final ObjectIdentityConstraint dcOC = QueryUtil.createObjectIdentityConstraint(datacenter);

      final RelationalConstraint hostFolderRC = QueryUtil.createRelationalConstraint(
            PROPERTY_HOST_FOLDER, dcOC, true, Folder.class.getSimpleName());
      final RelationalConstraint vmFolderRC = QueryUtil.createRelationalConstraint(
            PROPERTY_VM_FOLDER, dcOC, true, Folder.class.getSimpleName());
      final RelationalConstraint networkFolderRC = QueryUtil.createRelationalConstraint(
            PROPERTY_NETWORK_FOLDER, dcOC, true, Folder.class.getSimpleName());
      final RelationalConstraint datastoreFolderRC = QueryUtil.createRelationalConstraint(
            PROPERTY_STORAGE_FOLDER, dcOC, true, Folder.class.getSimpleName());

      final Constraint constraints[] = { hostFolderRC, vmFolderRC,
            networkFolderRC, datastoreFolderRC };

      final Constraint inventoryFoldersCC = QueryUtil.combineIntoSingleConstraint(constraints,
            Conjoiner.OR);

      final QuerySpec scheduledTasksQS = QueryUtil.buildQuerySpec(inventoryFoldersCC,
            new String[] { PROPERTY_SCHEDULED_TASK });

      return QueryUtil.getData(_dataService, scheduledTasksQS);
   }

   /*
    * When we request scheduledTask objects without related to a given object, then we return all scheduledTask objects registered on a given
    * VC instance
    */
   private List<ManagedObjectReference> getAllVcScheduledTasks(String serverGuid)
         throws Exception {

      final ArrayList<ManagedObjectReference> result = new ArrayList<ManagedObjectReference>();
      // A constraint with only a targetType and no target matches every ScheduledTask the data
      // service returns, which is why the server GUID filter below is needed. Only resourceObject
      // is used, so the requested "name" values are never read.
      final Constraint constraint = new Constraint();
      constraint.targetType = "ScheduledTask";
      final QuerySpec query = QueryUtil.buildQuerySpec(constraint, new String[] { "name" });
      final ResultSet rs = QueryUtil.getData(_dataService, query);
      if (rs == null) {
         return result;
      }
      final ResultItem[] items = rs.items;
      // A missing result, an empty item array or a null first item all return an empty list.
      if (items == null || items.length <= 0 || items[0] == null) {
         return result;
      }
      for (final ResultItem item : items) {
         final ManagedObjectReference task = (ManagedObjectReference) item.resourceObject;
         // Keeps only tasks from the server that owns the root folder; with two connected servers,
         // the other server's tasks are dropped.
         if (task.getServerGuid().equals(serverGuid)) {
            result.add(task);
         }
      }
      return result;
   }

   /**
    * For given {@link com.vmware.vim.binding.vim.scheduler.ScheduledTaskInfo} create
    * {@link com.vmware.vise.core.model.scheduling.ScheduledTaskInfo}
    *
    * @return newly created {@link com.vmware.vise.core.model.scheduling.ScheduledTaskInfo}
    */
   private ScheduledTaskInfo newPlatformScheduledTaskInfo(
         com.vmware.vim.binding.vim.scheduler.ScheduledTaskInfo taskInfo) {
      final ScheduledTaskInfo result = new ScheduledTaskInfo();

      // The name is unescaped for vSphere entity-name special characters, unlike the raw info.name
      // returned by getScheduledOperationName.
      result.name = MixedUtil.unescapeVimEntityNameSpecialChars(taskInfo.name);
      result.description = taskInfo.description;
      result.enabled = taskInfo.enabled;
      result.notification = taskInfo.notification;
      // Calendar values are converted to Date, and nextRunTime stays unset when the server reports
      // none.
      if (taskInfo.nextRunTime != null) {
         result.nextRunTime = taskInfo.nextRunTime.getTime();
      }

      // Last-run details exist only when a previous run time is present; their state comes from
      // the task's state field, converted by SchedulingUtil.
      ScheduledTaskExecutionInfo lastRun = null;
      if (taskInfo.prevRunTime != null) {
         lastRun = new ScheduledTaskExecutionInfo();
         lastRun.startTime = taskInfo.prevRunTime.getTime();
         lastRun.state = SchedulingUtil.toExecutionState(taskInfo.state);
      }
      result.lastRunInfo = lastRun;

      result.scheduledTask = taskInfo.scheduledTask;
      result.lastModifiedUser = taskInfo.lastModifiedUser;
      result.lastModifiedTime = taskInfo.lastModifiedTime.getTime();
      result.recurrence = SchedulingUtil.toPlatformScheduler(taskInfo.scheduler);
      // Action and target object are each wrapped in a one-element array to fit the platform
      // model's array fields.
      result.spec = new Object[] { taskInfo.action };
      result.object = new Object[] { taskInfo.taskObject };

      return result;
   }

   /**
    * Returns null, not an empty ResultSet, so every "empty" path in this class leaves a null slot
    * without a queryName in getData's response.
    */
   private ResultSet newEmptyResultSet() {
      // Not providing data
      return null;
   }

   /*
    * Query scheduled task info for an object. Support properties: name, scheduledTaskInfo, scheduledTaskExecutionInfo Request spec targetType
    * (i.e ScheduledTask) Constraint type - ObjectIdentityConstraint Properties Requested (i.e. scheduledTaskInfo) Constraint target (i.e.
    * managed object of the scheduled task)
    */
   private ResultSet processScheduledTaskQuery(ManagedObjectReference entity,
         PropertySpec[] propertySpecs) throws Exception {
      // Only the first property name of the first PropertySpec is served; further specs and names
      // are ignored, and a missing name yields no data.
      if (propertySpecs == null || propertySpecs.length == 0
            || propertySpecs[0].propertyNames == null
            || propertySpecs[0].propertyNames.length == 0) {
         return newEmptyResultSet();
      }

      List<ResultItem> resultItems = null;

      final String property = propertySpecs[0].propertyNames[0];
      if (property.equals("scheduledTaskInfo")) {
         // Each branch wraps the single task in a one-element list, and an unrecognised property
         // leaves resultItems null so that no data is produced.
         resultItems = getScheduledOpeartionInfo(entity);
      } else if (property.equals("name")) {
         resultItems = getScheduledOperationName(entity);
      } else if (property.equals("scheduledTaskExecutionInfo")) {
         resultItems = getScheduledOperationExecutionInfo(entity);
      }
      if (resultItems != null) {
         final ResultSet result = new ResultSet();
         // An empty list gives a count of 0 with items set to null rather than an empty array.
         result.totalMatchedObjectCount = resultItems.size();
         result.items = CollectionUtils.isEmpty(resultItems) ? null : resultItems
               .toArray(new ResultItem[resultItems.size()]);
         return result;
      } else {
         return newEmptyResultSet();
      }
   }

   /*
    * Query all or scheduled task targeted to an object. Support only property: scheduledTaskInfo Request spec targetType (i.e ScheduledTask)
    * Constraint type - RelationalConstraint Properties requested (i.e. scheduledTaskInfo) Constraint (relation='scheduledTask' and
    * targetType=SOD type and target=managed object)
    */
   private ResultSet processRelationalQuery(QuerySpec query) throws Exception {
      // Accepts only the relation "scheduledTask" from an ObjectIdentityConstraint whose target is
      // a ManagedObjectReference, with targetType "vsphere:ScheduledTask" and first property
      // "scheduledTaskInfo"; every other shape returns null.
      final RelationalConstraint constraint = (RelationalConstraint) query.resourceSpec.constraint;
      if (!"vsphere:ScheduledTask".equals(constraint.targetType)) {
         return newEmptyResultSet();
      }
      if (!"scheduledTask"
            .equals(constraint.relation)) {
         return newEmptyResultSet();
      }
      if (!(constraint.constraintOnRelatedObject instanceof ObjectIdentityConstraint)) {
         return newEmptyResultSet();
      }
      final ObjectIdentityConstraint source = (ObjectIdentityConstraint) constraint.constraintOnRelatedObject;
      if (!(source.target instanceof ManagedObjectReference)) {
         return newEmptyResultSet();
      }

      final PropertySpec[] propertySpecs = query.resourceSpec.propertySpecs;
      if (propertySpecs == null || propertySpecs.length == 0
            || propertySpecs[0].propertyNames == null
            || propertySpecs[0].propertyNames.length == 0) {
         return newEmptyResultSet();
      }

      final String property = query.resourceSpec.propertySpecs[0].propertyNames[0];
      if (!property.equals("scheduledTaskInfo")) {
         return newEmptyResultSet();
      }
      final ManagedObjectReference entity = (ManagedObjectReference) source.target;
      // An entity with no tasks gives null rather than a zero-count result.
      final List<ManagedObjectReference> operations = getScheduledTasks(entity);
      if (operations.size() == 0) {
         return newEmptyResultSet();
      } else {
         // The count equals the number of info values the data service returns for the batched
         // lookup.
         final List<ResultItem> resultItems = getScheduledOperationInfo(operations);
         final ResultSet result = new ResultSet();
         result.totalMatchedObjectCount = resultItems.size();
         result.items = CollectionUtils.isEmpty(resultItems) ? null : resultItems
               .toArray(new ResultItem[resultItems.size()]);
         return result;
      }
   }

   /*
    * Get the ScheduledOperationInfo for given list of scheduled tasks
    */
   private List<ResultItem> getScheduledOperationInfo(
         List<ManagedObjectReference> scheduledOps) throws Exception {

      final List<ResultItem> resultItems = new ArrayList<ResultItem>();
      final ManagedObjectReference[] tasks = scheduledOps
            .toArray(new ManagedObjectReference[scheduledOps.size()]);
      // One batched request reads "info" for every task, and one ResultItem is built per returned
      // value, keyed by that value's resourceObject.
      final PropertyValue[] propValues = QueryUtil.getProperty(_dataService, tasks, "info");

      for (final PropertyValue propValue : propValues) {
         final ManagedObjectReference task = (ManagedObjectReference) propValue.resourceObject;
         final com.vmware.vim.binding.vim.scheduler.ScheduledTaskInfo taskInfo = (com.vmware.vim.binding.vim.scheduler.ScheduledTaskInfo) propValue.value;
         final ScheduledTaskInfo opInfo = newPlatformScheduledTaskInfo(taskInfo);

         // Push this to result set
         final PropertyValue newValue = new PropertyValue();
         newValue.resourceObject = task;
         // The vSphere info is republished under the property name the caller asked for.
         newValue.propertyName = "scheduledTaskInfo";
         newValue.value = opInfo;
         final ResultItem resultItem = new ResultItem();
         resultItem.resourceObject = task;
         resultItem.properties = new PropertyValue[] { newValue };
         resultItems.add(resultItem);
      }

      return resultItems;
   }

   /*
    * Call the getScheduledOperationInfo(List<ManagedObjectReference> scheduledOps)
    */
   private List<ResultItem> getScheduledOpeartionInfo(ManagedObjectReference scheduledOp)
         throws Exception {

      // Adapter that lets identity queries on a single task reuse the batched list version.
      final List<ManagedObjectReference> param = new ArrayList<ManagedObjectReference>();
      param.add(scheduledOp);
      return getScheduledOperationInfo(param);
   }

   /*
    * Get the names for given list of scheduled tasks
    */
   private List<ResultItem> getScheduledOperationName(
         List<ManagedObjectReference> scheduledOps) throws Exception {

      final List<ResultItem> resultItems = new ArrayList<ResultItem>();
      final ManagedObjectReference[] tasks = scheduledOps
            .toArray(new ManagedObjectReference[scheduledOps.size()]);
      // Reads the nested info.name path and returns it unchanged, without the unescaping that
      // newPlatformScheduledTaskInfo applies.
      final PropertyValue[] propValues = QueryUtil.getProperty(_dataService, tasks, "info.name");

      for (final PropertyValue propValue : propValues) {
         final ManagedObjectReference task = (ManagedObjectReference) propValue.resourceObject;
         final String taskName = (String) propValue.value;

         // Push this to result set
         final PropertyValue newValue = new PropertyValue();
         newValue.resourceObject = task;
         // Published as "name", the property the caller requested, rather than as info.name.
         newValue.propertyName = "name";
         newValue.value = taskName;
         final ResultItem resultItem = new ResultItem();
         resultItem.resourceObject = task;
         resultItem.properties = new PropertyValue[] { newValue };
         resultItems.add(resultItem);
      }

      return resultItems;
   }

   /*
    * Call the getScheduledOperationName(List<ManagedObjectReference> scheduledOps)
    */
   private List<ResultItem> getScheduledOperationName(ManagedObjectReference scheduledOp)
         throws Exception {

      final List<ManagedObjectReference> param = new ArrayList<ManagedObjectReference>();
      param.add(scheduledOp);
      return getScheduledOperationName(param);
   }

   private List<ResultItem> getScheduledOperationExecutionInfo(List<ManagedObjectReference> scheduledOps) throws Exception {
      final List<ResultItem> resultItems = new ArrayList<ResultItem>();

      // Returns early because the TaskManager is found through the first task in the list.
      if (scheduledOps.isEmpty()) {
         return resultItems;
      }

      ManagedObjectReference moref = scheduledOps.get(0);
      // The TaskManager of the first task's server is used for every task, so all tasks in the
      // list must belong to that same server.
      final VcService vc = VimSessionUtil.getService(moref.getServerGuid());
      moref = vc.getServiceInstanceContent().getTaskManager();
      final TaskManager taskManager = (TaskManager) ManagedObjectUtil.getManagedObject(moref);

      for (final ManagedObjectReference scheduledTask : scheduledOps) {
         final TaskFilterSpec filterSpec = new TaskFilterSpec();
         filterSpec.scheduledTask = scheduledTask;
         // Creates a server-side history collector per task, filtered to that one scheduled task.
         moref = taskManager.createCollector(filterSpec);
         final TaskHistoryCollector taskCollector = (TaskHistoryCollector) ManagedObjectUtil
               .getManagedObject(moref);
         try {
            // Only the latest page is read; older history beyond it is not fetched.
            final TaskInfo[] taskInfoData = taskCollector.getLatestPage();

            final PropertyValue newValue = new PropertyValue();
            newValue.resourceObject = scheduledTask;
            newValue.propertyName = "scheduledTaskExecutionInfo";
            final List<ScheduledTaskExecutionInfo> value = new ArrayList<ScheduledTaskExecutionInfo>();

            // A null page counts as no runs, which gives an empty execution array for this task.
            for (final TaskInfo taskInfo : (taskInfoData != null) ? taskInfoData : new TaskInfo[0]) {
               final ScheduledTaskExecutionInfo execInfo = new ScheduledTaskExecutionInfo();
               // Missing start or completion times stay null instead of failing the conversion.
               execInfo.startTime = (taskInfo.startTime != null) ?
                     taskInfo.startTime.getTime() : null;
               execInfo.endTime = (taskInfo.completeTime != null) ?
                     taskInfo.completeTime.getTime() : null;
               execInfo.state = SchedulingUtil.toExecutionState(taskInfo.state);

               final OperationResult opResult = new OperationResult();
               // The client-side task info becomes the single OperationResult of this run.
               opResult.result = _taskSearchHelper.getClientTaskInfo(taskInfo);
               execInfo.result = new OperationResult[] { opResult };
               value.add(execInfo);
               // Caps the list at MAX_EXECUTION_INFO_LENGTH: with a latest page of 8 entries, the
               // loop stops after the 5th and 5 are returned.
               if (value.size() >= MAX_EXECUTION_INFO_LENGTH) {
                  break;
               }
            }
            newValue.value = value
                  .toArray(new ScheduledTaskExecutionInfo[value.size()]);
            final ResultItem resultItem = new ResultItem();
            resultItem.resourceObject = scheduledTask;
            resultItem.properties = new PropertyValue[] { newValue };
            resultItems.add(resultItem);
         } finally {
            // The collector is removed even when reading or converting fails, so each task's
            // collector is released on the server.
            taskCollector.remove();
         }
      }

      return resultItems;
   }

   /**
    * Single-task entry point for identity queries on scheduledTaskExecutionInfo; the list version
    * finds the TaskManager through this task's server.
    */
   private List<ResultItem> getScheduledOperationExecutionInfo(ManagedObjectReference scheduledOp) throws Exception {
      final List<ManagedObjectReference> param = new ArrayList<ManagedObjectReference>();
      param.add(scheduledOp);
      return getScheduledOperationExecutionInfo(param);
   }

}
