/*
 * Turns resource pool specs into vSphere calls. apply and applyMultiSpec reconfigure an existing
 * pool or its children at once, and add creates a child pool under spec.parent. applyDeferred
 * wraps the same UpdateConfig call in a scheduled task instead of running it. Each public method
 * builds an OperationResult, catches any exception, logs it and stores the converted method fault
 * in result.error rather than throwing. The DataService given to the constructor is used by add,
 * which waits until the new pool can be queried, and by the path that creates a new scheduled
 * task.
 */
package com.vmware.vsphere.client.rp.impl;

import com.vmware.vim.binding.vim.ResourceConfigSpec;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.core.model.scheduling.ScheduledTaskSpec;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.common.util.SchedulingUtil;
import com.vmware.vsphere.client.rp.ResourcePoolSpec;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ResourcePoolMutationProvider implements MutationProvider {

   private static final Log _logger = LogFactory
         .getLog(ResourcePoolMutationProvider.class);

   /**
    * Set once in the constructor and used only by add and applyDeferredNew.
    */
   private DataService _dataService;

   public ResourcePoolMutationProvider(DataService dataService) {
      _dataService = dataService;
   }

   /**
    * Updates the children of the resource pool to the specified specs.
    */
   public OperationResult applyMultiSpec(
         ManagedObjectReference entityRef,
         ResourceConfigSpec[] specs) {
      OperationResult result = new OperationResult();
      // The entity is set before the call, so a failed result still names the pool it was aimed
      // at.
      result.entity = entityRef;
      try {
         ((ResourcePool) ManagedObjectUtil.getManagedObject(entityRef))
               .updateChildResourceConfiguration(specs);
      } catch (Exception e) {
         _logger.error("Could not update the child configuration of the resource pool", e);
         // The caller gets the fault in the result; no exception leaves this method.
         result.error = MixedUtil.getMethodFault(e);
      }
      return result;
   }

   /**
    * Reconfigures the resource pool, with the given spec.
    */
   public OperationResult apply(ManagedObjectReference entityRef, ResourcePoolSpec spec) {

      OperationResult result = new OperationResult();
      result.entity = entityRef;
      try {
         ((ResourcePool) ManagedObjectUtil.getManagedObject(entityRef))
               .updateConfig(spec.name, spec.configSpec);
      } catch(Exception e) {
         _logger.error("Could not update the configuration of the resource pool", e);
         result.error = MixedUtil.getMethodFault(e);
      }
      return result;
   }

   /**
    * Applies a deferred change for the given entity -
    * creates/updates a scheduled task. The task will
    * update the resource pool configuration with the given spec.
    */
   public OperationResult applyDeferred(ManagedObjectReference entityRef, ResourcePoolSpec spec,
         ScheduledTaskSpec scheduledTaskSpec) {

      OperationResult result = new OperationResult();

      try {
         ManagedObjectReference entity = null;
         // If the client spec already names a scheduled task, that task is edited; otherwise a new
         // one is created on entityRef. result.entity is set to whatever reference the scheduling
         // helper returns, so on failure it stays unset.
         if (scheduledTaskSpec.scheduledTask != null) {
            entity = applyDeferredExisting(entityRef, spec, scheduledTaskSpec);
         } else {   
            entity = applyDeferredNew(entityRef, spec, scheduledTaskSpec);
         }
         result.entity = entity;
      } catch(Exception e) {
         _logger.error("Could not update the scheduled task of the resource pool", e);
         result.error = MixedUtil.getMethodFault(e);
      }

      return result;
   }

   /**
    * Rebuilds the native task spec and passes it, together with the client spec that names the
    * existing task, to the scheduling helper.
    */
   private ManagedObjectReference applyDeferredExisting(ManagedObjectReference entityRef,
         ResourcePoolSpec spec, ScheduledTaskSpec scheduledTaskSpec) throws Exception {

      com.vmware.vim.binding.vim.scheduler.ScheduledTaskSpec existingTaskSpec = 
         createScheduledTaskSpec(spec, scheduledTaskSpec);

      return SchedulingUtil.updateVcScheduledTask(scheduledTaskSpec, existingTaskSpec);
   }

   /**
    * Creates the task through the data service on entityRef, so when it runs it calls UpdateConfig
    * on that pool.
    */
   private ManagedObjectReference applyDeferredNew(ManagedObjectReference entityRef,
         ResourcePoolSpec spec, ScheduledTaskSpec scheduledTaskSpec) throws Exception {

      com.vmware.vim.binding.vim.scheduler.ScheduledTaskSpec newTaskSpec = 
         createScheduledTaskSpec(spec, scheduledTaskSpec);

      return SchedulingUtil.createVcScheduledTask(_dataService, entityRef, newTaskSpec);
   }

   /**
    * Creates a new resource pool with the given spec and in the given parent.
    * @param spec object that holds information for the new resource pool,
    * such as the parent of the resource pool,
    * the name of the new resource pool and its configuration
    */
   public OperationResult add(ResourcePoolSpec spec) {
      OperationResult result = new OperationResult();
      // Until creation succeeds, the result points at the parent because no new pool exists yet.
      result.entity = spec.parent;
      try {
         ManagedObjectReference createdRP =
            ((ResourcePool) ManagedObjectUtil.getManagedObject(spec.parent))
                  .createResourcePool(spec.name, spec.configSpec);
         // The new reference is stored before the wait, so if the wait throws, the result holds
         // both the created pool and the error.
         result.result = createdRP;
         // Blocks until the data service can return the new pool's parent property, so callers
         // that query right after add can find it.
         QueryUtil.waitUntilSearchable(_dataService, createdRP, 
               new String[] {"parent"});
      } catch (Exception e) {
         _logger.error("Could not create new resource pool.", e);
         result.error = MixedUtil.getMethodFault(e);
      }

      return result;
   }

   /**
    * Helper method to create a ScheduledTaskSpec that
    * reconfigures a resource pool with the spec provided.
    */
   private com.vmware.vim.binding.vim.scheduler.ScheduledTaskSpec createScheduledTaskSpec(
         ResourcePoolSpec spec, ScheduledTaskSpec scheduledTaskSpec) {

      com.vmware.vim.binding.vim.scheduler.ScheduledTaskSpec nativeSpec = 
         SchedulingUtil.newVcScheduledTaskSpec(scheduledTaskSpec);

      // The method name and argument order must match the pool's UpdateConfig call: name first,
      // then configSpec, the same pair that apply passes to updateConfig.
      nativeSpec.action = SchedulingUtil.newMethodAction("UpdateConfig", new Object[] {
            spec.name, spec.configSpec});

      return nativeSpec;
   }
}
