/*
 * Validates a clone of a virtual machine before it runs and returns a ValidationResult. Util first
 * updates the clone spec in place. The spec is then checked directly by ProvisioningValidator or,
 * when a storage pod was chosen, turned into a storage placement spec whose storage DRS
 * recommendations are validated. The cloud patch service is optional and is set after
 * construction.
 */
package com.vmware.vsphere.client.vm.impl;

import com.vmware.vim.binding.vim.storageDrs.StoragePlacementSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.ValidationResult;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.vim.tasks.TaskMonitor;
import com.vmware.vsphere.client.common.ServiceLocatorFactory;
import com.vmware.vsphere.client.vm.VmCloneSpec;
import com.vmware.vsphere.client.vm.cloudpatch.service.CloudPatchService;
import com.vmware.vsphere.client.vm.provisioning.impl.ProvisioningValidator;
import com.vmware.vsphere.client.vm.storageDrs.impl.StoragePlacementSpecBuilder;
import com.vmware.vsphere.client.vm.storageDrs.impl.StorageRecommendationsValidator;
import com.vmware.vsphere.client.vm.util.Util;

public class DrsStorageRecommendationValidator {

   private final DataService _dataService;
   private final ServiceLocatorFactory _serviceLocatorFactory;
   private final TaskMonitor _taskMonitor;
   private CloudPatchService _cloudPatchService;

   public DrsStorageRecommendationValidator(DataService dataService,
                                            TaskMonitor taskMonitor,
                                            ServiceLocatorFactory serviceLocatorFactory) {
      _dataService = dataService;
      _taskMonitor = taskMonitor;
      _serviceLocatorFactory = serviceLocatorFactory;
   }

   /**
    * Optional; if it is never called, the direct clone path passes null to ProvisioningValidator.
    */
   public void setCloudPatch(CloudPatchService cloudPatch) {
      _cloudPatchService = cloudPatch;
   }

   public ValidationResult validate(ManagedObjectReference vm, 
                                    VmCloneSpec vmCloneSpec) throws Exception {
      ValidationResult result = new ValidationResult();

      // Mutates vmCloneSpec before the branch below, so both the pod check and the placement spec
      // built from it see the updated values.
      Util.populateSpecWithXvcInfo(vmCloneSpec, false, _dataService,
               _serviceLocatorFactory);

      // without a storage pod selection the clone is validated directly,
      // otherwise the storage DRS recommendations are validated
      if (vmCloneSpec.podSelectionSpec == null) {
         ProvisioningValidator validator =
            new ProvisioningValidator(_taskMonitor, vm, vmCloneSpec);
         // Only the direct path receives the cloud patch service; the pod path does not use it.
         validator.setCloudPatch(_cloudPatchService);
         result = validator.checkClone();
      } else {
         StoragePlacementSpec spec =
               StoragePlacementSpecBuilder.createSpec(vmCloneSpec);
         StorageRecommendationsValidator validator = 
               new StorageRecommendationsValidator(vm, spec);
         result = validator.getValidationResult();
      }
      return result;
   }
}
