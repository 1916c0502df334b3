/*
 * Validates a clone spec in two steps. First, Util.populateSpecWithXvcInfo changes vmCloneSpec in
 * place, and both branches see that changed spec. Then podSelectionSpec decides which path runs.
 * When it is null, ProvisioningValidator runs checkClone with the task monitor. Otherwise, a
 * StoragePlacementSpec is built from the spec and checked by StorageRecommendationsValidator. The
 * data service and service locator are used only for populating the spec, and the task monitor is
 * used only on the non-pod path.
 */
package com.vmware.vsphere.client.vm.impl;

import com.vmware.vim.binding.vim.storageDrs.StoragePlacementSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.ValidationResult;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.vim.tasks.TaskMonitor;
import com.vmware.vsphere.client.common.ServiceLocatorFactory;
import com.vmware.vsphere.client.vm.VmCloneSpec;
import com.vmware.vsphere.client.vm.provisioning.impl.ProvisioningValidator;
import com.vmware.vsphere.client.vm.storageDrs.impl.StoragePlacementSpecBuilder;
import com.vmware.vsphere.client.vm.storageDrs.impl.StorageRecommendationsValidator;
import com.vmware.vsphere.client.vm.util.Util;

/**
 * Validator that populates Xvc information in the VM clone specification and
 * then validates the clone, either directly or, when a storage pod is
 * selected, through the storage DRS placement recommendations.
 */
public class DrsStorageRecommendationValidator {

   private final DataService _dataService;
   private final TaskMonitor _taskMonitor;
   private final ServiceLocatorFactory _serviceLocatorFactory;

   public DrsStorageRecommendationValidator(DataService dataService, TaskMonitor taskMonitor,
         ServiceLocatorFactory serviceLocatorFactory) {
      _dataService = dataService;
      _taskMonitor = taskMonitor;
      _serviceLocatorFactory = serviceLocatorFactory;
   }

   public ValidationResult validate(ManagedObjectReference vm,
         VmCloneSpec vmCloneSpec) throws Exception {
      // This empty result is always replaced by one of the branches below, so it is never returned
      // as it is.
      ValidationResult result = new ValidationResult();

      // Populate Xvc information.
      Util.populateSpecWithXvcInfo(
            vmCloneSpec, false, _dataService, _serviceLocatorFactory);

      if (vmCloneSpec.podSelectionSpec == null) {
         ProvisioningValidator validator = new ProvisioningValidator(_taskMonitor, vm, vmCloneSpec);
         result = validator.checkClone();
      } else {
         // Only this branch turns the clone spec into a storage placement request, and its
         // validation result comes from the recommendations validator rather than from checkClone.
         StoragePlacementSpec storagePlacementSpec = StoragePlacementSpecBuilder.createSpec(vmCloneSpec);
         StorageRecommendationsValidator storageRecommValidator =
               new StorageRecommendationsValidator(vm, storagePlacementSpec);
         result = storageRecommValidator.getValidationResult();
      }

      return result;
   }

}
