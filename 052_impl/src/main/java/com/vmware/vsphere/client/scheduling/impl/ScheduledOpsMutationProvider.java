/*
 * Runs and deletes vSphere scheduled tasks for the client's mutation framework. apply and remove
 * both first choose which task reference to act on: when the spec's recurrence is a OnceScheduler,
 * the reference held in spec.scheduledTask replaces the target argument. Each operation resolves
 * that reference to a ScheduledTask managed object through ManagedObjectUtil and then calls run or
 * remove on it. After a removal, remove blocks until the data service no longer finds the object.
 */
package com.vmware.vsphere.client.scheduling.impl;

import com.vmware.vim.binding.vim.scheduler.OnceTaskScheduler;
import com.vmware.vim.binding.vim.scheduler.ScheduledTask;
import com.vmware.vim.binding.vim.scheduler.TaskScheduler;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.core.model.scheduler.OnceScheduler;
import com.vmware.vise.core.model.scheduling.ScheduledTaskSpec;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of {@link MutationProvider} for scheduled actions.
 *
 */
public class ScheduledOpsMutationProvider implements MutationProvider {

   private static final Log _logger = LogFactory.getLog(ScheduledOpsMutationProvider.class);

   /**
    * Used only by remove, to wait until a deleted task drops out of search results.
    */
   private DataService _dataService;

   public ScheduledOpsMutationProvider(DataService dataService) {
      this._dataService = dataService;
      _logger.debug("Instance created");
   }

   /**
    * {@inheritDoc}
    */
   public OperationResult apply(ManagedObjectReference target, ScheduledTaskSpec spec) throws Exception {
      OperationResult result = new OperationResult();

      // Is it task that should be run immediately or not ?
      if(spec.recurrence instanceof OnceScheduler) {
         // For a OnceScheduler recurrence, the task to run comes from the spec rather than the
         // target argument, and it runs unconditionally.
         target = ((ManagedObjectReference)spec.scheduledTask);
         result.entity = target;
         runOperation(target, spec);
      } else {
         // Any other recurrence runs only when shouldRunNow agrees; otherwise nothing runs and
         // result.entity is never assigned here.
         TaskScheduler once = (TaskScheduler)spec.recurrence;
         if(shouldRunNow(once)) {
            result.entity = target;
            runOperation(target, spec);
         }
      }

      return result;
   }

   /**
    * {@inheritDoc}
    */
   public OperationResult remove(ManagedObjectReference target, ScheduledTaskSpec spec) throws Exception{
      OperationResult result = new OperationResult();
      // The entity defaults to the passed target and is overridden below only for a OnceScheduler
      // recurrence, mirroring apply.
      result.entity = target;
      if(spec.recurrence instanceof OnceScheduler) {
         target = ((ManagedObjectReference)spec.scheduledTask);
         result.entity = target;
      }

      removeOperation(target);
      // Waits for the data service to stop returning the removed task, so a query made right after
      // this call no longer sees it.
      QueryUtil.waitUntilNotSearchable(_dataService, target);
      return result;
   }

   /**
    * Retrieves the managed object and runs it.
    */
   private void runOperation(ManagedObjectReference target, ScheduledTaskSpec spec) throws Exception {
      ScheduledTask scheduledTask = (ScheduledTask)ManagedObjectUtil.getManagedObject(target);
      scheduledTask.run();
   }

   /**
    * Retrieves the managed object and removes it.
    */
   private void removeOperation(ManagedObjectReference target) throws Exception {
      ScheduledTask scheduledTask = (ScheduledTask)ManagedObjectUtil.getManagedObject(target);
      scheduledTask.remove();
   }

   /**
    * Checks whether task should be run immediately or not.
    */
   private Boolean shouldRunNow(TaskScheduler scheduler) {
      if(scheduler instanceof OnceTaskScheduler) {
         // A OnceTaskScheduler with no runAt time means "run immediately". For example, a runAt
         // set to a future time gives false, so apply leaves the task to the scheduler.
         return ((OnceTaskScheduler) scheduler).runAt == null;
      }
      return false;
   }
}
