/*
 * Builds the edit-profile tree for a host profile from its current settings. It fetches four kinds
 * of metadata for the provider reference, derives property relations from the policy metadata,
 * builds the profile wrapper from all four metadata sets, and returns the wrapper and relations in
 * an OperationResult. Failures are not thrown; they become a method fault on the result and are
 * logged.
 */
package com.vmware.vsphere.client.hostprofile.data.h5;

import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.profile.host.ProfileManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.hostprofile.data.ProfilePropertyPathRelation;
import com.vmware.vsphere.client.hostprofile.data.ProfileWrapper;
import com.vmware.vsphere.client.hostprofile.data.ProfileWrapperWithRelations;
import com.vmware.vsphere.client.hostprofile.util.HostProfileUtils;
import com.vmware.vsphere.client.hostprofile.util.ProfilePathUtil;
import com.vmware.vsphere.client.hostprofile.util.RelationsUtil;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@QueryBinding("HostProfile")
public class EditHostProfileOriginalValuesData extends EditHostProfileData {
   private static final Log _logger = LogFactory.getLog(EditHostProfileOriginalValuesData.class);

   /**
    * result.result is assigned only after every step succeeds, so a failure at any step leaves it
    * unset and fills error instead.
    */
   public OperationResult getHostApplyProfileData() {
      OperationResult result = new OperationResult();

      try {
         // All four metadata types are fetched in one call because buildProfileWrapper below needs
         // each of them.
         ProfileManager.HostProfileMetadata hostProfileMeta =
            HostProfileUtils.getHostProfileMetadata((ManagedObjectReference)provider,
                                                            ProfileManager.MetadataTypes.profile,
                                                            ProfileManager.MetadataTypes.policy,
                                                            ProfileManager.MetadataTypes.category,
                                                            ProfileManager.MetadataTypes.component);

         List<ProfilePropertyPathRelation> relations =
            RelationsUtil.retrieveRelations(hostProfileMeta.policyMetadata);

         // The provider is used as the profile reference a second time here, so it must be a
         // ManagedObjectReference for both casts.
         ProfileWrapper profileWrapper =
            ProfilePathUtil.buildProfileWrapper((ManagedObjectReference) provider,
                                                hostProfileMeta.profileMetadata,
                                                hostProfileMeta.policyMetadata,
                                                hostProfileMeta.profileCategoryMetadata,
                                                hostProfileMeta.profileComponentMetadata);

         ProfileWrapperWithRelations profileWrapperWithRelations =
            new ProfileWrapperWithRelations();
         profileWrapperWithRelations.profileWrapper = profileWrapper;
         profileWrapperWithRelations.relations = relations;

         result.result = profileWrapperWithRelations;
      } catch (Exception e) {
         // The exception becomes a method fault so the caller gets it as data on the result
         // instead of as a thrown exception.
         result.error = MixedUtil.getMethodFault(e);

         _logger.error("Error while retrieving HostApplyProfileData", e);
      }
      return result;
   }
}
