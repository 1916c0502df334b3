/*
 * Finds the server task created for an activation id by creating a task history collector,
 * filtered on that id, on each vCenter of the linked VC groups and reading the collectors' latest
 * page. If the task is not in that first read, it polls the collectors again up to five times, 500
 * ms apart, and stops early if the caller's async call has already failed. The collectors created
 * for a lookup are removed before the wait returns, whether or not a task was found.
 */
package com.vmware.vsphere.client.vapi.impl;

import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.TaskFilterSpec;
import com.vmware.vim.binding.vim.TaskHistoryCollector;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.TaskManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;
import com.vmware.vise.util.concurrent.BlockingUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.vapi.tasks.VapiTaskMonitor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of the {@link VapiTaskMonitor} interface which
 * uses the VC connection. It requires a linked VC group registry available to
 * work and uses vim.TaskManager.createCollector to find the created task.
 */
public class VapiTaskMonitorImpl implements VapiTaskMonitor {

   private static final Log _logger = LogFactory
         .getLog(VapiTaskMonitorImpl.class);

   /**
    * Outcome of the first lookup: the task reference, which is null when not found yet, and every
    * collector created so far, which the caller must remove.
    */
   static class TaskAndCollectorsData {
      public ManagedObjectReference task;
      public List<TaskHistoryCollector> collectors;
   }

   public VapiTaskMonitorImpl() {
      _logger.debug("Instantiated");
   }

   /**
    * A null server GUID disables the GUID filter, so every vCenter of the startup linked groups is
    * searched.
    */
   @Override
   public <T> ManagedObjectReference waitForActivationTask(String activationId, AsyncCallbackFuture<T> asyncCallback)
         throws InterruptedException, ExecutionException {
      return waitForActivationTask(activationId, null, asyncCallback);
   }

   /**
    * Returns null for a null or empty activation id, when no collector could be created, or when
    * the task does not appear within the retries. An ExecutionException from the async call is
    * rethrown, unwrapped when its cause is a vAPI standard error.
    */
   @Override
   public <T> ManagedObjectReference waitForActivationTask(String activationId, String serverGuid, AsyncCallbackFuture<T> asyncCallback)
         throws InterruptedException, ExecutionException {
      if (activationId == null || activationId.length() == 0) {
         return null;
      }

      TaskAndCollectorsData result = getTaskAndCollectors(activationId, serverGuid);
      if (result.task == null) {
         // With no collectors there is nothing to poll, for example when the registry is missing
         // or every collector creation failed.
         if (CollectionUtils.isEmpty(result.collectors)) {
            _logger.warn(String.format(
                  "Returning null task reference for activationId = %s due to no task collectors",
                  activationId));
            return null;
         }

         try {
            ManagedObjectReference taskRef = null;
            // Five polls 500 ms apart give the task about 2.5 seconds to appear. The sleep comes
            // before each poll because the first lookup has already missed.
            int retryCount = 5;
            do {
               BlockingUtil.sleep(500L);
               --retryCount;
               taskRef = getTask(result.collectors, activationId);
               if (taskRef != null) {
                  removeCollectors(result.collectors);
                  return taskRef;
               }

               // Once the async call has finished, get() raises its failure, so the wait ends
               // early instead of polling for a task that may never be created; a successful
               // result is discarded and polling continues.
               if (asyncCallback != null && asyncCallback.isDone()) {
                  // this might throw an ExecutionException if an error
                  // occurred in processing the async call
                  asyncCallback.get();
               }
            } while (retryCount > 0);
         } catch (ExecutionException e) {
            // unwrap the cause if it's of type vapi.std.errors.Error
            if (e.getCause() instanceof com.vmware.vapi.std.errors.Error) {
               // Rethrowing the vAPI error itself gives callers the server's error type rather
               // than the ExecutionException wrapper.
               throw (com.vmware.vapi.std.errors.Error) e.getCause();
            }
            throw e;
         } finally {
            // Runs on every exit from the polling block, including the found and exception paths,
            // so the server-side collectors for this lookup are removed.
            removeCollectors(result.collectors);
         }

         // Reached only after all five polls found no matching task.
         _logger.warn("Returning null task reference for activationId = " + activationId);
      } else {
         // The task was found in the first page read, but the collectors created for the lookup
         // are still removed.
         removeCollectors(result.collectors);
      }

      return result.task;
   }

   /**
    * Stops at the first collector whose latest page is non-empty, even if that page holds no
    * matching task. Collectors created on earlier services stay in the list so they can be polled
    * and removed later. A failure on one service is logged and that service is skipped.
    */
   private TaskAndCollectorsData getTaskAndCollectors(String activationId, String serverGuid) {
      TaskAndCollectorsData result = new TaskAndCollectorsData();

      result.collectors = new ArrayList<>();

      LinkedVcGroupRegistry linkedVcGroupRegistry = VimSessionUtil
            .getLinkedVcGroupRegistry();
      // Without a registry no collector is created, and the caller returns null.
      if (linkedVcGroupRegistry == null) {
         _logger.warn("Cannot retrieve linked VC group registry");
         return result;
      }

      LinkedVcGroup[] linkedVcGroups = linkedVcGroupRegistry.getUtils()
            .getStartupLinkedVcGroups();
      for (LinkedVcGroup linkedVcGroup : linkedVcGroups) {
         for (VcService vcService : linkedVcGroup.getVcServices()) {
            // When a server GUID is given, only the matching vCenter is queried; for example, with
            // services of GUIDs a and b and serverGuid b, only one collector is created.
            if (serverGuid != null && !serverGuid.equals(vcService.getServiceGuid())) {
               continue;
            }
            try {
               ServiceInstanceContent serviceInstanceContent = vcService.getServiceInstanceContent();

               TaskManager taskManager = (TaskManager) ManagedObjectUtil
                     .getManagedObject(serviceInstanceContent.taskManager);
               TaskFilterSpec taskFilterSpec = new TaskFilterSpec();
               // Restricts the collector to tasks that carry this activation id.
               taskFilterSpec.activationId = new String[] { activationId };

               // The collector is kept so the task can be polled for later
               ManagedObjectReference taskHistoryCollectorRef = taskManager
                     .createCollector(taskFilterSpec);
               TaskHistoryCollector taskHistoryCollector = (TaskHistoryCollector) ManagedObjectUtil
                     .getManagedObject(taskHistoryCollectorRef);

               result.collectors.add(taskHistoryCollector);

               TaskInfo[] latestTasks = taskHistoryCollector.getLatestPage();
               if (!ArrayUtils.isEmpty(latestTasks)) {
                  result.task = lookForTask(latestTasks, activationId);
                  return result;
               }
            } catch (Exception e) {
               _logger.warn("Ignoring the following exception in getTaskAndCollectors: " + e.getMessage());
            }
         }
      }

      return result;
   }

   /**
    * Passes a fresh ClientFutureImpl as the future for each remove call; its outcome is not
    * checked here.
    */
   private void removeCollectors(List<TaskHistoryCollector> collectors) {
      for (TaskHistoryCollector collector : collectors) {
         collector.remove(new ClientFutureImpl());
      }
   }

   /**
    * Returns the first match in list order, or null when no collector's latest page holds the
    * task.
    */
   private ManagedObjectReference getTask(List<TaskHistoryCollector> collectors, String activationId) {
      for (TaskHistoryCollector collector : collectors) {
         ManagedObjectReference taskRef = lookForTask(collector.getLatestPage(), activationId);
         if (taskRef != null) {
            return taskRef;
         }
      }
      return null;
   }

   /**
    * A null or empty page returns null; an entry with a null activationId never matches, because
    * equals is called on the argument.
    */
   private ManagedObjectReference lookForTask(TaskInfo[] latestTasks, String activationId) {
      if (ArrayUtils.isEmpty(latestTasks)) {
         return null;
      }
      for (TaskInfo latestTask : latestTasks) {
         if (activationId.equals(latestTask.activationId)) {
            return latestTask.task;
         }
      }
      return null;
   }
}
