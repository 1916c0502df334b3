package com.vmware.vsphere.client.vm.migration.impl;

import com.vmware.vim.binding.vim.vm.check.Result;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.ValidationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vsphere.client.vm.VmCloneSpec;
import com.vmware.vsphere.client.vm.impl.VmMutationProvider;
import com.vmware.vsphere.client.vm.migration.LocationSpecPair;
import com.vmware.vsphere.client.vm.migration.VmMigrationService;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Property provider for the VM Migration data service. Provides a method for retrieval of the properties
 * for the VM Migration data service.
 * 
 */
public class VmMigrationPropertyProvider implements PropertyProviderBean {

   private static final Log LOGGER = LogFactory.getLog(VmMigrationPropertyProvider.class);

   /**
    * Shared zero-length array. It cannot be modified, so returning it to several callers is
    * harmless.
    */
   private static final ManagedObjectReference[] EMPTY_ENTITY_ARRAY = new ManagedObjectReference[0];

   private final VmMigrationService _migrationService;
   private final VmMutationProvider _vmMutationProvider;

   public VmMigrationPropertyProvider(
         VmMigrationService migrationService,
         MutationProvider vmMutationProvider) {

      _migrationService = migrationService;
      // The mutation provider passed in must be a VmMutationProvider, or construction fails with
      // ClassCastException.
      _vmMutationProvider = (VmMutationProvider) vmMutationProvider;
   }

   /**
    * This method is used to evaluate the set of valid destination hosts for the VM.
    * 
    * @param resourceRef A reference to a destination of the move
    * @param spec VM clone spec or location spec pair
    * @return array of valid hosts/destinations for the VM
    */
   @type("ClusterComputeResource,ResourcePool,VirtualApp")
   public ManagedObjectReference[] getValidDestinationHosts(ManagedObjectReference resourceRef, Object spec) {
      ManagedObjectReference[] result = EMPTY_ENTITY_ARRAY;

      ValidationResult compatCheckResult = null;
      // A null spec, or a spec of any other type, leaves compatCheckResult null and yields the
      // empty array.
      if (spec instanceof VmCloneSpec) {
         VmCloneSpec vmCloneSpec = (VmCloneSpec) spec;
         try {
            compatCheckResult = _vmMutationProvider.validate(vmCloneSpec.vm, vmCloneSpec);
         } catch (Exception ex) {
            LOGGER.error("Cannot retrieve valid destination hosts for cloning!", ex);
         }
      }
      else if (spec instanceof LocationSpecPair) {
         LocationSpecPair locationSpecPair = (LocationSpecPair) spec;
         try {
            compatCheckResult = _migrationService.validate(locationSpecPair.entity, locationSpecPair.spec);
         } catch (Exception ex) {
            LOGGER.error("Cannot retrieve valid destination hosts for migration!", ex);
         }
      }

      result = getCompatibleHosts(compatCheckResult);
      return result;
   }

   /* Get an array containing the compatible hosts from the specified validation results */
   private static final ManagedObjectReference[] getCompatibleHosts(ValidationResult compatCheckResult) {
      // Only a fault-free result whose payload is a Result[] is examined. Every other case returns
      // the empty array, never null.
      if (compatCheckResult == null || compatCheckResult.error != null || !(compatCheckResult.result instanceof Result[])) {
         LOGGER.warn("Empty or invalid VM compatibility check results retrieved!");
         return EMPTY_ENTITY_ARRAY;
      }

      List<ManagedObjectReference> compatibleHosts = new ArrayList<ManagedObjectReference>();

      Result[] allResultsForVm = (Result[]) compatCheckResult.result;

      // Return only hosts of results without errors.
      for (Result result : allResultsForVm) {
         // A host is kept when its result has no error entries; results without a host are
         // skipped. Duplicate hosts are not removed.
         if (ArrayUtils.isEmpty(result.error) && result.host != null) {
            compatibleHosts.add(result.host);
         }
      }

      if (CollectionUtils.isEmpty(compatibleHosts)) {
         LOGGER.warn("No compatible hosts found.");
         return EMPTY_ENTITY_ARRAY;
      }

      return compatibleHosts.toArray(new ManagedObjectReference[compatibleHosts.size()]);
   }
}
