/*
 * Provides a query property for clusters, resource pools and vApps that lists the hosts a VM can
 * be cloned or migrated to. The type of the spec decides which check runs: a VmCloneSpec goes to
 * the VM mutation provider's validate, and a LocationSpecPair goes to the migration service's
 * validate. The compatibility results are then cut down to hosts that report no errors. A failure
 * or an unusable result at any step gives an empty array rather than an exception.
 */
package com.vmware.vsphere.client.vm.migration.impl;

import com.vmware.vim.binding.vim.vm.check.Result;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.ValidationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vsphere.client.vm.VmCloneSpec;
import com.vmware.vsphere.client.vm.impl.VmMutationProvider;
import com.vmware.vsphere.client.vm.migration.LocationSpecPair;
import com.vmware.vsphere.client.vm.migration.VmMigrationService;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VmMigrationPropertyProvider implements PropertyProviderBean {

   private static final Log LOGGER = LogFactory
         .getLog(VmMigrationPropertyProvider.class);

   private static final ManagedObjectReference[] EMPTY_ENTITY_ARRAY = new ManagedObjectReference[0];

   private final VmMigrationService _migrationService;
   private final VmMutationProvider _vmMutationProvider;

   public VmMigrationPropertyProvider(
         VmMigrationService migrationService,
         MutationProvider vmMutationProvider) {

      _migrationService = migrationService;
      // The injected MutationProvider must really be a VmMutationProvider, or this cast throws a
      // ClassCastException during construction.
      _vmMutationProvider = (VmMutationProvider) vmMutationProvider;
   }

   /**
    * Returns the managed object references of valid destination hosts for cloning or migration.
    */
   @type("ClusterComputeResource,ResourcePool,VirtualApp")
   public ManagedObjectReference[] getValidDestinationHosts(
         ManagedObjectReference resourceRef,
         Object spec) {
      ManagedObjectReference[] result = EMPTY_ENTITY_ARRAY;
      ValidationResult compatCheckResult = null;
      // A spec of any other type, or a null spec, leaves compatCheckResult null, which
      // getCompatibleHosts turns into an empty array.
      if (spec instanceof VmCloneSpec) {
         VmCloneSpec vmCloneSpec = (VmCloneSpec)spec;
         try {
            compatCheckResult =
               _vmMutationProvider.validate(vmCloneSpec.vm,
                     vmCloneSpec);
         } catch (Exception ex) {
            // The exception is logged and swallowed, so the caller sees an empty host list instead
            // of an error.
            LOGGER.error("Cannot retrieve valid destination hosts for cloning!", ex);
         }
      } else if (spec instanceof LocationSpecPair) {
         LocationSpecPair locationSpecPair = (LocationSpecPair)spec;

         try {
            compatCheckResult =
                  _migrationService.validate(locationSpecPair.entity, locationSpecPair.spec);
         } catch (Exception ex) {
            LOGGER.error("Cannot retrieve valid destination hosts for migration!",
                  ex);
         }
      }
      result = getCompatibleHosts(compatCheckResult);

      return result;
   }

   private static final ManagedObjectReference[] getCompatibleHosts(
         ValidationResult compatCheckResult) {
      // A result is rejected when it is null, carries an error, or holds anything other than a
      // Result array.
      if (compatCheckResult == null || compatCheckResult.error != null
            || !(compatCheckResult.result instanceof Result[])) {
         LOGGER.warn("Empty or invalid VM compatibility check results retrieved!");
         return EMPTY_ENTITY_ARRAY;
      }

      List<ManagedObjectReference> compatibleHosts =
            new ArrayList<ManagedObjectReference>();

      Result[] allResultsForVm = (Result[]) compatCheckResult.result;
      for (Result result : allResultsForVm) {
         // A host is kept only if its own result has no errors and names a host. For example,
         // three results where one has errors and one has a null host give a single host.
         if (ArrayUtil.isNullOrEmpty(result.error)
               && result.host != null) {
            compatibleHosts.add(result.host);
         }
      }
      // Both the empty and the invalid cases return the same shared zero-length array.
      if (ArrayUtil.isNullOrEmpty(compatibleHosts)) {
         LOGGER.warn("No compatible hosts found.");
         return EMPTY_ENTITY_ARRAY;
      }
      return (ManagedObjectReference[]) ArrayUtil.toArray(compatibleHosts, ManagedObjectReference.class);
   }
}
