/*
 * Converts property-collector updates on the "/topic/recent-tasks" topic into partial updates of
 * ClientTaskInfo. createFilterSpec builds a filter that starts at the task manager and follows its
 * recentTask list, asking for all task properties. process() maps each object update: an entering
 * task becomes a full item built from its info, a modified task becomes a delta of only the
 * changed info fields, and a leaving task becomes a deletion. Service names are cached when tasks
 * enter and are reapplied to later items, and the post-processor then receives items whose entity
 * or result are references.
 */
package com.vmware.vsphere.client.task.messaging;

import com.google.common.base.Optional;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.vmware.vim.binding.impl.vmodl.TypeNameImpl;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vise.core.model.monitor.ClientTaskInfo;
import com.vmware.vise.core.model.monitor.TaskState;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.messaging.PartialUpdate;
import com.vmware.vise.vim.commons.messaging.PartialUpdateItem;
import com.vmware.vise.vim.commons.messaging.UpdatesProcessor;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.task.TaskSearchHelper;
import com.vmware.vsphere.client.task.impl.ClientTaskInfoPostProcessor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RecentTasksUpdatesProcessor implements UpdatesProcessor<ClientTaskInfo> {
   private final static Log _logger = LogFactory.getLog(RecentTasksUpdatesProcessor.class);
   private final TaskSearchHelper _taskSearchHelper;
   private final ClientTaskInfoPostProcessor _taskPostProcessor;
   // key: task ManagedObjectReference, value: service name of the task,
   // cached when the task enters
   private final Cache<ManagedObjectReference, String> _serviceNames;

   public RecentTasksUpdatesProcessor(ClientTaskInfoPostProcessor taskPostProcessor, TaskSearchHelper taskSearchHelper) {
      _taskPostProcessor = taskPostProcessor;
      _taskSearchHelper = taskSearchHelper;
      // Entries expire 10 minutes after they are written
      _serviceNames = CacheBuilder.newBuilder().expireAfterWrite(10, TimeUnit.MINUTES).build();
   }

   @Override
   public PartialUpdate<ClientTaskInfo> process(String topic, PropertyCollector.FilterUpdate  updateSet) {
      // Other topics return null instead of an empty update, which separates "not mine" from
      // "nothing changed".
      if(!"/topic/recent-tasks".equals(topic)){
         return null;
      }
      final PartialUpdate<ClientTaskInfo> result = PartialUpdate.empty();

      final PropertyCollector.ObjectUpdate[] objectSet = updateSet.getObjectSet();
      if (objectSet == null) {
         return result;
      }
      // A missing set is only logged; the object updates that did arrive are still processed.
      if (updateSet.missingSet != null) {
         _logger.warn("missing filter set");
      }

      //collect the updates of every object in the object set
      for (PropertyCollector.ObjectUpdate objectUpdate : objectSet) {
         addUpdate(result, objectUpdate);
      }
      // Runs after every object update is mapped, so service names cached for tasks entering in
      // this batch are already available to their own items.
      postProcessUpdates(result.updates);
      return result;
   }

   @Override
   public PropertyCollector.FilterSpec createFilterSpec(String topic, VcService service){
      if(!"/topic/recent-tasks".equals(topic)){
         return null;
      }
      PropertyCollector.ObjectSpec objSpec = new PropertyCollector.ObjectSpec();
      //start from the task manager
      objSpec.setObj(service.getServiceInstanceContent().taskManager);
      // Skip keeps the task manager itself out of the results; only the tasks reached through the
      // traversal are reported.
      objSpec.setSkip(true);

      PropertyCollector.TraversalSpec traversal = new PropertyCollector.TraversalSpec();
      traversal.setName("traverseTasks");
      // The path names the task manager's recentTask property, so the filter follows only tasks
      // the server lists as recent.
      traversal.setPath("recentTask");
      traversal.setSkip(false);
      traversal.setType(new TypeNameImpl("TaskManager"));

      objSpec.selectSet = new PropertyCollector.SelectionSpec[] { traversal };

      PropertyCollector.PropertySpec propSpec = new PropertyCollector.PropertySpec();
      propSpec.setType(new TypeNameImpl("Task"));
      //use the "all" flag to get all task properties
      propSpec.setAll(true);
      PropertyCollector.FilterSpec fSpec = new PropertyCollector.FilterSpec();
      fSpec.objectSet = new PropertyCollector.ObjectSpec[] { objSpec };
      fSpec.propSet = new PropertyCollector.PropertySpec[] { propSpec };

      return fSpec;
   }

   private void addUpdate(PartialUpdate<ClientTaskInfo> result, PropertyCollector.ObjectUpdate objectUpdate) {
      if (objectUpdate.missingSet != null) {
         _logger.warn("missing object set");
      }
      // Kind decides the shape of the output: enter gives a full item, modify a delta, leave a
      // deletion, and any other kind is only logged.
      if(PropertyCollector.ObjectUpdate.Kind.enter == objectUpdate.kind){
         //create new object if the object has just entered from endpoint.
         final Optional<PartialUpdateItem<ClientTaskInfo>> partialUpdateItem = addNew(result, objectUpdate);
         if (partialUpdateItem.isPresent()) {
            //remember the service name of the new task for later updates
            cacheServiceName(partialUpdateItem.get());
         } else {
            _logger.error("[LiveRefresh] Failed to create new PartialUpdate for: " + objectUpdate);
         }
      }else if(PropertyCollector.ObjectUpdate.Kind.modify == objectUpdate.kind){
         //send the changed values of the object
         addDelta(result, objectUpdate);
      }else if(PropertyCollector.ObjectUpdate.Kind.leave == objectUpdate.kind){
         //send delete object update if the object has just left the specified context
         addDeleted(result, objectUpdate);
      } else {
         _logger.warn("Unknown object update: " + objectUpdate);
      }
   }

   private void addDeleted(final PartialUpdate<ClientTaskInfo> result, final PropertyCollector.ObjectUpdate objectUpdate) {
      // Only the object reference is sent; no task data goes with a deletion.
      result.deleted.add(objectUpdate.getObj());
   }

   private Optional<PartialUpdateItem<ClientTaskInfo>> addNew(final PartialUpdate<ClientTaskInfo> result, final PropertyCollector.ObjectUpdate objectUpdate){
      for(PropertyCollector.Change change : objectUpdate.getChangeSet()){
         // Only the whole "info" property is used; if the entering object has no such change,
         // nothing is added and an absent result is returned.
         if(change.getName().equals("info")) {
            ClientTaskInfo clientTaskInfo = createNewUpdate(change);
            PartialUpdateItem<ClientTaskInfo> updateItem = PartialUpdateItem.of(clientTaskInfo, clientTaskInfo.taskRef);
            //the task reason is sent to the client as metadata
            final TaskInfo taskInfo = (TaskInfo) change.getVal();
            // The reason is read from the raw server TaskInfo, not from the converted
            // ClientTaskInfo, and goes into metadata.
            updateItem.getMetadata().put("reason", taskInfo.reason);
            result.updates.add(updateItem);
            return Optional.of(updateItem);
         }
      }
      return Optional.absent();
   }

   private void addDelta(final PartialUpdate<ClientTaskInfo> result, final PropertyCollector.ObjectUpdate objectUpdate){
      //only the differences are received here, so a flat ClientTaskInfo is built from scratch
      ClientTaskInfo clientTaskInfo = new ClientTaskInfo();
      // Set first so the delta is addressed to the changed object even when no "info.task" change
      // arrives.
      clientTaskInfo.taskRef = objectUpdate.getObj();

      PartialUpdateItem<ClientTaskInfo> updateItem = PartialUpdateItem.deltaOf(clientTaskInfo, clientTaskInfo.taskRef);

      for(PropertyCollector.Change change : objectUpdate.getChangeSet()){
         if(change.getName().equals("info.task")) {
            clientTaskInfo.taskRef = change.getVal();
            updateItem.deltaProperties.add("taskRef");
         } else if(change.getName().equals("info.result")) {
            clientTaskInfo.result = change.getVal();
            // Result type is derived only when the result is a reference, from that reference's
            // type.
            if (clientTaskInfo.result != null && (clientTaskInfo.result instanceof ManagedObjectReference)) {
               clientTaskInfo.resultType = ((ManagedObjectReference)clientTaskInfo.result).getType();
            }
            updateItem.deltaProperties.add("result");
         } else if(change.getName().equals("info.error")) {
            clientTaskInfo.error = (Exception)change.getVal();
            updateItem.deltaProperties.add("error");
         } else if(change.getName().equals("info.entity")) {
            clientTaskInfo.entity = change.getVal();
            updateItem.deltaProperties.add("entity");
         } else if(change.getName().equals("info.key")) {
            updateItem.deltaProperties.add("key");
            clientTaskInfo.key = (String)change.getVal();
         } else if(change.getName().equals("info.state")) {
            updateItem.deltaProperties.add("state");
            clientTaskInfo.state = getState((TaskInfo.State) change.getVal());
         } else if(change.getName().equals("info.cancelable")) {
            updateItem.deltaProperties.add("cancelable");
            clientTaskInfo.cancelable = (Boolean)change.getVal();
         } else if(change.getName().equals("info.progress")) {
            updateItem.deltaProperties.add("progress");
            Object value = change.getVal();
            // A missing progress value becomes -1. Example: a null value gives -1, and a value of
            // 70 gives 70.
            clientTaskInfo.progress = (value == null) ? -1 : (Integer) value;
         } else if(change.getName().equals("info.queueTime")) {
            updateItem.deltaProperties.add("queueTime");
            clientTaskInfo.queueTime = ((Calendar)change.getVal()).getTime();
         } else if(change.getName().equals("info.startTime")) {
            updateItem.deltaProperties.add("startTime");
            clientTaskInfo.startTime = ((Calendar)change.getVal()).getTime();
         } else if(change.getName().equals("info.completeTime")) {
            // The server's "info.completeTime" is sent under the client name "completionTime".
            updateItem.deltaProperties.add("completionTime");
            clientTaskInfo.completionTime = ((Calendar)change.getVal()).getTime();
         } else if(change.getName().equals("info.eventChainId")) {
            updateItem.deltaProperties.add("eventChainId");
            clientTaskInfo.eventChainId = (Integer)change.getVal();
         } else if(change.getName().equals("info.entityName")) {
            updateItem.deltaProperties.add("entityName");
            clientTaskInfo.entityName = (String) change.getVal();
            // Entity type is taken from an entity set earlier in this same change set; if no
            // entity change came first, the type is null.
            clientTaskInfo.entityType = clientTaskInfo.entity != null ? ((ManagedObjectReference)clientTaskInfo.entity).getType() : null;
         } else if(change.getName().equals("info.parentTaskKey")) {
            updateItem.deltaProperties.add("parentTaskKey");
            clientTaskInfo.parentTaskKey = (String) change.getVal();
         } else if(change.getName().equals("info.rootTaskKey")) {
            updateItem.deltaProperties.add("rootTaskKey");
            clientTaskInfo.rootTaskKey = (String) change.getVal();
         } else if (change.getName().equals("info.description")) {
            // description changes are ignored
         }
      }

      // Added even when none of the changes were recognised, which leaves an item with no delta
      // properties.
      result.updates.add(updateItem);
   }

   private ClientTaskInfo createNewUpdate(final PropertyCollector.Change change){
      TaskInfo taskInfo = (TaskInfo)change.getVal();
      // Linked vCenter group data comes from the current session and is passed on for converting
      // the task.
      LinkedVcGroupRegistry lvcGroupRegistry =
            (LinkedVcGroupRegistry) SessionUtil.getData("LINKED_VC_GROUP_REGISTRY");
      return _taskSearchHelper.getClientTaskInfo(taskInfo, lvcGroupRegistry);
   }

   private TaskState getState(final TaskInfo.State state) {
      TaskState result = null;
      // Unmatched states leave the result null.
      switch (state) {
         case error:
            result = TaskState.ERROR;
            break;
         case queued:
            result = TaskState.QUEUED;
            break;
         case running:
            result = TaskState.RUNNING;
            break;
         case success:
            result = TaskState.SUCCESS;
            break;
      }
      return result;
   }

   private void postProcessUpdates(final List<PartialUpdateItem<ClientTaskInfo>> upd) {
      if (upd.isEmpty()) {
         return;
      }
      final List<ClientTaskInfo> items = new ArrayList<ClientTaskInfo>();
      final Set<ManagedObjectReference> mors = new HashSet<ManagedObjectReference>();
      populateTasksToPostProcess(upd, items, mors);
      // Both entity and result references are gathered into one set, so the post-processor
      // receives every referenced object from this batch at once.
      List<ClientTaskInfo> itemsPostProcessed = _taskPostProcessor.process(items, mors);
      // Each task the post-processor returns has its cached service name dropped, so later deltas
      // for that task are skipped during post-processing until it is cached again.
      expireSerivceNames(itemsPostProcessed);
   }

   private void cacheServiceName(final PartialUpdateItem<ClientTaskInfo> item) {
      // Without a service name, nothing is cached, so later updates for this task are skipped
      // during post-processing.
      if (item.data.service == null) {
         _logger.warn("[LiveRefresh] Null service name for task: " + item.data.taskRef);
         return;
      }
      _serviceNames.put((ManagedObjectReference)item.data.taskRef, item.data.service);
   }

   private void expireSerivceNames(final List<ClientTaskInfo> items) {
      for (ClientTaskInfo item : items) {
         if (_logger.isDebugEnabled()) {
            _logger.debug("[LiveRefresh] Expiring service name for: " + item.taskRef);
         }
         _serviceNames.invalidate(item.taskRef);
      }
   }

   private void populateTasksToPostProcess(final List<PartialUpdateItem<ClientTaskInfo>> upd, final List<ClientTaskInfo> items,
         final Set<ManagedObjectReference> mors) {
      for (PartialUpdateItem<ClientTaskInfo> update : upd) {
         ClientTaskInfo taskItem = update.data;
         // A lookup by task reference; entries older than ten minutes are gone, and those items
         // keep no service and are not post-processed.
         final String serviceGuid = _serviceNames.getIfPresent(taskItem.taskRef);
         if (serviceGuid == null) {
            // Task whose service can't be determined, skip it
            continue;
         }
         // Set on the shared ClientTaskInfo, so the item already in the result also carries the
         // service name.
         taskItem.service = serviceGuid;
         if (taskItem.entity != null) {
            // Save the entity reference for post-processing
            mors.add((ManagedObjectReference)taskItem.entity);
            // Only items with an entity or a reference result reach the post-processor, and an
            // item that has both is added to the list twice.
            items.add(taskItem);
         }
         if (taskItem.result != null && (taskItem.result instanceof ManagedObjectReference)) {
            // Save the result object reference for post-processing
            mors.add((ManagedObjectReference)taskItem.result);
            items.add(taskItem);
         }
      }
   }
}
