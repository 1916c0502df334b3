/*
 * Changes the storage profile assigned to a datastore's infrastructure objects. It builds an
 * InfrastructureObjectPolicySpec that names the datastore and one DefinedProfileSpec, then sends
 * it to the VStorageObjectManager of the server that owns the datastore. It follows the returned
 * task through the TaskMonitor. Failures go into the OperationResult's error field rather than
 * being thrown to the caller.
 */
package com.vmware.vsphere.client.h5.spbm.impl;

import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.vm.DefinedProfileSpec;
import com.vmware.vim.binding.vim.vm.ProfileSpec;
import com.vmware.vim.binding.vim.vslm.InfrastructureObjectPolicySpec;
import com.vmware.vim.binding.vim.vslm.vcenter.VStorageObjectManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.vim.tasks.TaskMonitor;
import com.vmware.vsphere.client.h5.spbm.spec.UpdateFcdNamespaceProfileSpec;
import com.vmware.vsphere.client.h5.spbm.util.VStorageObjectManagerUtil;
import com.vmware.vsphere.client.spbm.PbmServiceFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SpbmMutationProvider implements MutationProvider {
   private static final Log _logger = LogFactory.getLog(SpbmMutationProvider.class);

   private final PbmServiceFactory _pbmServiceFactory;
   private final TaskMonitor _taskMonitor;

   public SpbmMutationProvider(PbmServiceFactory pbmServiceFactory,
                               TaskMonitor taskMonitor) {
      _pbmServiceFactory = pbmServiceFactory;
      _taskMonitor = taskMonitor;
   }

   /**
    * Perform FCD namespace profile update operation.
    * 
    * @param dsRef represents the datastore
    * @param spec contains information on how the datastore's profile should be updated
    * @return  the result of the FCD namespace profile update operation
    */
   public OperationResult apply(ManagedObjectReference dsRef, UpdateFcdNamespaceProfileSpec spec) {
      OperationResult result = new OperationResult();

      // When no profile id is given, the method only logs and returns the result with neither
      // entity nor error set.
      if (spec.profileId == null) {
         _logger.error("Invalid arguments for updating FCD namespace profile.");
         return result;
      }
      
      // The entity is set before the try block, so it is present in the result even when the
      // update later fails.
      result.entity = dsRef;

      try {
         // The manager is looked up by the datastore reference's server GUID, so the call goes to
         // the server that owns this datastore.
         VStorageObjectManager vStorageObjectManager =
            VStorageObjectManagerUtil.getVStorageObjectManager(dsRef.getServerGuid());
         if (vStorageObjectManager != null) {
            InfrastructureObjectPolicySpec policySpec = new InfrastructureObjectPolicySpec();
            policySpec.datastore = dsRef;
   
            DefinedProfileSpec definedProfileSpec = new DefinedProfileSpec();
            definedProfileSpec.profileId = spec.profileId.uniqueId;
            // The profile array always holds exactly one entry, which carries the uniqueId of the
            // requested profile.
            policySpec.profile = new ProfileSpec[]{ definedProfileSpec };
   
            ManagedObjectReference updateProfileTask =
               vStorageObjectManager.updateVStorageInfrastructureObjectPolicy(policySpec);
            // A null task reference skips monitoring and leaves the result without an error.
            if (updateProfileTask != null) {
               TaskInfo taskInfo = _taskMonitor.monitorTask(updateProfileTask);
               if (taskInfo.error != null) {
                  // The task's error is rethrown so the catch below records it in result.error,
                  // the same way as a failed call.
                  throw taskInfo.error;
               }
            }
         } else {
            // An error is set here, so the caller sees the update as failed.
            _logger.error("Failed to retrieve VStorageObjectManager for VC " + dsRef.getServerGuid());
            result.error = new IllegalStateException(
                  "Failed to retrieve VStorageObjectManager for VC " + dsRef.getServerGuid());
         }
      } catch (Exception ex) {
         _logger.error("Failed to update FCD namespace profile.", ex);
         // Any exception from the lookup, the update call or the task ends up here.
         result.error = ex;
      }

      return result;
   }

}
