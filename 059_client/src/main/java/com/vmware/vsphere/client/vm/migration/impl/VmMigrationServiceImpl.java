package com.vmware.vsphere.client.vm.migration.impl;

import com.vmware.vim.binding.vim.action.MethodAction;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.core.model.mutation.ValidationResult;
import com.vmware.vise.core.model.scheduling.ScheduledTaskSpec;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.vim.tasks.TaskMonitor;
import com.vmware.vsphere.client.common.ServiceLocatorFactory;
import com.vmware.vsphere.client.common.util.SchedulingUtil;
import com.vmware.vsphere.client.vm.cloudpatch.service.CloudPatchService;
import com.vmware.vsphere.client.vm.migration.LocationSpec;
import com.vmware.vsphere.client.vm.migration.LocationSpecPair;
import com.vmware.vsphere.client.vm.migration.VmMigrationOptions;
import com.vmware.vsphere.client.vm.migration.VmMigrationService;
import com.vmware.vsphere.client.vm.util.Util;

import org.apache.commons.lang3.ArrayUtils;

/**
 * VM Migration Service provides methods to get VM Migration options, validate a VM location spec and trigger a VM relocate.
 */
public class VmMigrationServiceImpl implements VmMigrationService, MutationProvider {

   private final DataService _dataService;
   private final TaskMonitor _taskMonitor;
   private final ServiceLocatorFactory _serviceLocatorFactory;
   private final QueryExecutor _queryExecutor;
   /**
    * Not final: it is set after construction through setCloudPatch. If the setter is never called,
    * it is null when handed to validators.
    */
   private CloudPatchService _cloudPatchService;

   public VmMigrationServiceImpl(DataService dataService, TaskMonitor taskMonitor, ServiceLocatorFactory serviceLocatorFactory,
         QueryExecutor queryExecutor) {
      _dataService = dataService;
      _taskMonitor = taskMonitor;
      _serviceLocatorFactory = serviceLocatorFactory;
      _queryExecutor = queryExecutor;
   }

   public void setCloudPatch(CloudPatchService cloudPatchService) {
      _cloudPatchService = cloudPatchService;
   }

   /**
    * Provides the VM Migration options for the given VMs.
    *
    * @param vms array of concrete VirtualMachine entities
    * @return {@link VmMigrationOptions[]} containing the VM Migration options
    */
   @Override
   public VmMigrationOptions[] getVmMigrationOptions(ManagedObjectReference[] vms) throws Exception {

      // A new retriever per call, since it holds per-request state in its property table.
      VmMigrationOptionsRetriever optionsRetriever = new VmMigrationOptionsRetriever(_queryExecutor, vms);
      return optionsRetriever.getVmMigrationOptions();
   }

   @Override
   public ValidationResult validate(ManagedObjectReference vm, LocationSpec locationSpec) throws Exception {
      LocationSpecPair locationSpecPair = new LocationSpecPair();
      locationSpecPair.entity = vm;
      locationSpecPair.spec = locationSpec;

      // The single pair is run through the multi-spec validator. The first result is returned, or
      // null when the validator returns none.
      VmLocationSpecValidator validator = new VmLocationSpecValidator(_dataService, _taskMonitor, this._serviceLocatorFactory,
            new LocationSpecPair[] {locationSpecPair});

      validator.setCloudPatch(_cloudPatchService);

      ValidationResult[] validationResult = validator.execute();

      return ArrayUtils.isEmpty(validationResult) ? null : validationResult[0];
   }

   public ValidationResult[] validateMultiSpec(LocationSpecPair[] locationSpecs) throws Exception {
      // Null or empty input returns an empty array without creating a validator.
      if ((locationSpecs == null) || (locationSpecs.length == 0)) {
         return new ValidationResult[] {};
      }
      VmLocationSpecValidator validator = new VmLocationSpecValidator(_dataService, _taskMonitor, this._serviceLocatorFactory, locationSpecs);
      validator.setCloudPatch(_cloudPatchService);

      return validator.execute();
   }

   public OperationResult apply(ManagedObjectReference vm, LocationSpec locationSpec) {
      return VmRelocator.relocateVm(vm, locationSpec, _dataService, _serviceLocatorFactory);
   }

   public OperationResult applyDeferred(ManagedObjectReference vm, LocationSpec locationSpec, ScheduledTaskSpec scheduleSpec)
         throws Exception {
      // Only the entity of the result is filled: the created or updated scheduled task.
      OperationResult result = new OperationResult();
      ManagedObjectReference entity;
      // A spec that already names a scheduled task updates that task; otherwise a new task is
      // created on the VM.
      if (scheduleSpec.scheduledTask != null) {
         entity = applyDeferredExisting(vm, locationSpec, scheduleSpec);
      } else {
         entity = applyDeferredNew(vm, locationSpec, scheduleSpec);
      }
      result.entity = entity;
      return result;
   }

   /**
    * Update the existing RelocateVM scheduled task
    *
    * @param vm
    * @param locationSpec
    * @param scheduleSpec
    * @return {@link ManagedObjectReference} of the updated scheduled task
    * @throws Exception
    */
   private ManagedObjectReference applyDeferredExisting(ManagedObjectReference vm, LocationSpec locationSpec,
         ScheduledTaskSpec scheduleSpec) throws Exception {
      com.vmware.vim.binding.vim.scheduler.ScheduledTaskSpec vcTaskSpec = createRelocateScheduledTaskSpec(vm, locationSpec, scheduleSpec);
      // New and updated tasks share createRelocateScheduledTaskSpec, so both carry the same
      // relocate action.
      return SchedulingUtil.updateVcScheduledTask(scheduleSpec, vcTaskSpec);
   }

   /**
    * Create a new RelocateVM scheduled task
    *
    * @param vm
    * @param locationSpec
    * @param scheduleSpec
    * @return {@link ManagedObjectReference} of the created scheduled task
    * @throws Exception
    */
   private ManagedObjectReference applyDeferredNew(ManagedObjectReference vm, LocationSpec locationSpec, ScheduledTaskSpec scheduleSpec)
         throws Exception {
      com.vmware.vim.binding.vim.scheduler.ScheduledTaskSpec vcTaskSpec = createRelocateScheduledTaskSpec(vm, locationSpec, scheduleSpec);

      return SchedulingUtil.createVcScheduledTask(_dataService, vm, vcTaskSpec);
   }

   /**
    * Create a RelocateVM scheduled task spec, used both for new and for existing scheduled tasks.
    * The arguments are those of the RelocateVM_Task method of the vSphere API.
    *
    * @param vm - the MoRef the virtual machine which we want to relocate.
    * @param locationSpec - the new location specs which we want to relocate.
    * @param scheduleSpec - the pre-filled scheduled task spec.
    * @return {@link com.vmware.vim.binding.vim.scheduler.ScheduledTaskSpec} with the relocate method action set.
    */
   private com.vmware.vim.binding.vim.scheduler.ScheduledTaskSpec createRelocateScheduledTaskSpec(
         ManagedObjectReference vm, LocationSpec locationSpec, ScheduledTaskSpec scheduleSpec) {

      LocationSpecPair locationSpecPair = new LocationSpecPair();
      locationSpecPair.entity = vm;
      locationSpecPair.spec = locationSpec;

      // Update the flags for the cross VC objects.
      Util.populateSpecWithXvcInfo(locationSpecPair, true, _dataService, _serviceLocatorFactory);

      // Create the task spec var.
      com.vmware.vim.binding.vim.scheduler.ScheduledTaskSpec vcTaskSpec = SchedulingUtil.newVcScheduledTaskSpec(scheduleSpec);
      // Argument order follows the method's parameters: relocate spec first, then priority.
      MethodAction action = SchedulingUtil.newMethodAction("RelocateVM_Task", new Object[] {
            locationSpec.relocateSpec, locationSpec.priority });
      vcTaskSpec.action = action;

      return vcTaskSpec;
   }
}
