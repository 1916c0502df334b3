/*
 * Serves VM migration requests by handing each one to a helper built from the four injected
 * services. Option lookup goes to VmMigrationOptionsRetriever, compatibility checks go to
 * VmLocationSpecValidator, immediate relocation goes to VmRelocator, and scheduled relocation goes
 * through SchedulingUtil. Each call creates its helpers fresh, so no state is kept between calls
 * beyond the injected references.
 */
package com.vmware.vsphere.client.vm.migration.impl;

import com.vmware.vim.binding.vim.action.MethodAction;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.core.model.ValidationResult;
import com.vmware.vise.core.model.scheduling.ScheduledTaskSpec;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.vim.tasks.TaskMonitor;
import com.vmware.vsphere.client.common.ServiceLocatorFactory;
import com.vmware.vsphere.client.common.util.SchedulingUtil;
import com.vmware.vsphere.client.vm.migration.LocationSpec;
import com.vmware.vsphere.client.vm.migration.LocationSpecPair;
import com.vmware.vsphere.client.vm.migration.VmMigrationOptions;
import com.vmware.vsphere.client.vm.migration.VmMigrationService;

/*
 * Implementation of {@link VmMigrationService} and {@link MutationProvider}
 * interfaces for performing all VM migration related operations.
 */
public class VmMigrationServiceImpl implements VmMigrationService,
                                               MutationProvider {

   private final DataService           _dataService;
   private final TaskMonitor           _taskMonitor;
   private final ServiceLocatorFactory _serviceLocatorFactory;
   private final QueryExecutor         _queryExecutor;

   /**
    * Creates the {@link VmMigrationService} implementation.
    */
   public VmMigrationServiceImpl(
         DataService dataService,
         TaskMonitor taskMonitor,
         ServiceLocatorFactory serviceLocatorFactory,
         QueryExecutor queryExecutor) {

      _dataService = dataService;
      _taskMonitor = taskMonitor;
      _serviceLocatorFactory = serviceLocatorFactory;
      _queryExecutor = queryExecutor;
   }

   @Override
   public VmMigrationOptions[] getVmMigrationOptions(ManagedObjectReference[] vms) throws Exception {
      // A new retriever is made for each call because it holds that call's property table.
      VmMigrationOptionsRetriever optionsRetriever = new VmMigrationOptionsRetriever(_queryExecutor, vms);
      return optionsRetriever.getVmMigrationOptions();
   }

   @Override
   public ValidationResult validate(ManagedObjectReference vm,
         LocationSpec locationSpec) throws Exception {
      // The single VM and spec are wrapped in a one-element array, so single and multi-spec checks
      // share one validator path; the first result is returned, or null if the validator returns
      // none.
      LocationSpecPair locationSpecPair = new LocationSpecPair();
      locationSpecPair.entity = vm;
      locationSpecPair.spec = locationSpec;
      VmLocationSpecValidator validator =
            new VmLocationSpecValidator(_dataService, _taskMonitor,
                  _serviceLocatorFactory, new LocationSpecPair[] { locationSpecPair });
      ValidationResult[] validationResult = validator.execute();
      return ArrayUtil.isNullOrEmpty(validationResult) ? null : validationResult[0];
   }

   /**
    * Validate method that provides multi-spec compatibility checks.
    */
   public ValidationResult[] validateMultiSpec(LocationSpecPair[] locationSpecs)
         throws Exception {
       // Null or empty input returns an empty array without building a validator.
       if (locationSpecs == null || locationSpecs.length == 0) {
           return new ValidationResult[0];
       }

       VmLocationSpecValidator validator =
             new VmLocationSpecValidator(_dataService, _taskMonitor,
                   _serviceLocatorFactory, locationSpecs);
       return validator.execute();
   }

   public OperationResult apply(ManagedObjectReference vm,
         LocationSpec locationSpec) {
      // VmRelocator does not throw; failures come back in the error field of the returned result,
      // next to the VM and the task reference.
      return VmRelocator.relocateVm(vm, locationSpec, _dataService,
            _serviceLocatorFactory);
   }

   public OperationResult applyDeferred(ManagedObjectReference vm,
         LocationSpec locationSpec, ScheduledTaskSpec scheduleSpec)
         throws Exception {
      OperationResult result = new OperationResult();

      ManagedObjectReference entity = null;
      // A spec that already names a scheduled task updates that task; otherwise a new scheduled
      // task is created on the VM. In both cases the task reference becomes the result entity.
      if (scheduleSpec.scheduledTask != null) {
         entity = applyDeferredExisting(vm, locationSpec, scheduleSpec);
      } else {
         entity = applyDeferredNew(vm, locationSpec, scheduleSpec);
      }
      result.entity = entity;

      return result;
   }

   private ManagedObjectReference applyDeferredExisting(
         ManagedObjectReference vm, LocationSpec locationSpec,
         ScheduledTaskSpec scheduleSpec) throws Exception {
      // Both deferred paths build the same relocate action; they differ only in whether
      // SchedulingUtil updates or creates the task.
      com.vmware.vim.binding.vim.scheduler.ScheduledTaskSpec vcTaskSpec =
            createRelocateScheduledTaskSpec(locationSpec, scheduleSpec);

      return SchedulingUtil.updateVcScheduledTask(scheduleSpec, vcTaskSpec);
   }

   private ManagedObjectReference applyDeferredNew(
         ManagedObjectReference vm, LocationSpec locationSpec,
         ScheduledTaskSpec scheduleSpec) throws Exception {
      com.vmware.vim.binding.vim.scheduler.ScheduledTaskSpec vcTaskSpec =
            createRelocateScheduledTaskSpec(locationSpec, scheduleSpec);

      return SchedulingUtil.createVcScheduledTask(_dataService, vm, vcTaskSpec);
   }

   private com.vmware.vim.binding.vim.scheduler.ScheduledTaskSpec createRelocateScheduledTaskSpec(
         LocationSpec locationSpec, ScheduledTaskSpec scheduleSpec) {
      com.vmware.vim.binding.vim.scheduler.ScheduledTaskSpec vcTaskSpec =
            SchedulingUtil.newVcScheduledTaskSpec(scheduleSpec);

      // The arguments must follow the order of the relocate call, relocateSpec then priority,
      // which is the same order VmRelocator passes to vm.relocate.
      MethodAction action = SchedulingUtil.newMethodAction(
            "RelocateVM_Task", new Object[] {
                  locationSpec.relocateSpec,
                  locationSpec.priority });
      vcTaskSpec.action = action;

      return vcTaskSpec;
   }
}
