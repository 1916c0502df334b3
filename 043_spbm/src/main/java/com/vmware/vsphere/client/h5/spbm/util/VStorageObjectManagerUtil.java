package com.vmware.vsphere.client.h5.spbm.util;

import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.vim.vslm.InfrastructureObjectPolicy;
import com.vmware.vim.binding.vim.vslm.vcenter.VStorageObjectManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helper class providing convenience methods for working with
 * VStorageObjectManager.
 */
public class VStorageObjectManagerUtil {

   private static final Log _logger = LogFactory
         .getLog(VStorageObjectManagerUtil.class);

   /**
    * Returns the VStorageObjectManager entity, accessed through the service
    * instance content of the VC with the given guid.
    *
    * @param vcGuid
    *           The guid of the VC to which we'd like to make requests, e.g.
    *           referenceToObject.getServerGuid()
    * @return The retrieved VStorageObjectManager if any.
    * @throws Exception
    *           if the VC service or the managed object can't be obtained.
    */
   public static VStorageObjectManager getVStorageObjectManager(String vcGuid)
         throws Exception {
      VcService vcService = VimSessionUtil.getService(vcGuid);
      ManagedObjectReference vStorageObjectManagerRef =
            vcService.getServiceInstanceContent().vStorageObjectManager;

      if (vStorageObjectManagerRef != null) {
         return (VStorageObjectManager) ManagedObjectUtil
               .getManagedObject(vStorageObjectManagerRef);
      } else {
         return null;
      }
   }

   /**
    * Retrieves the assigned Storage Policy to the Datastore,
    * which will be used as a namespace storage policy for FCDs.
    *
    * @param dsRef
    *           VirtualCenter Datastore Managed Object Reference.
    * @return The assigned profile id, or null if none is found or the
    *         retrieval fails.
    */
   public static ProfileId getFcdNamespaceProfileForDatastore(ManagedObjectReference dsRef)
         throws Exception {
      try {
         VStorageObjectManager vStorageObjectManager =
               getVStorageObjectManager(dsRef.getServerGuid());
         if (vStorageObjectManager != null) {
            InfrastructureObjectPolicy[] infrastructureObjectPolicies =
                  vStorageObjectManager.retrieveVStorageInfrastructureObjectPolicy(dsRef);

            if (infrastructureObjectPolicies != null) {
               // The first policy with a non-empty profile id wins; later entries are ignored.
               // Null entries and entries with an empty profile id are skipped.
               for (InfrastructureObjectPolicy objPolicy
                     : infrastructureObjectPolicies) {
                  if (objPolicy != null && objPolicy.profileId != null
                        && !objPolicy.profileId.isEmpty()) {

                     // Only uniqueId is set on the returned ProfileId.
                     ProfileId profileId = new ProfileId();
                     profileId.uniqueId = objPolicy.profileId;
                     return profileId;
                  }
               }
            }
         }
      } catch (Exception ex) {
         _logger.error("Failed to retrieve FCD namespace profile.", ex);
      }

      return null;
   }
}
