/*
 * Builds the editable profile tree for a host profile with its current values and no error
 * annotations. getHostApplyProfileData loads the profile, policy, category and component metadata
 * for the provider and derives the policy relations. It then builds the wrapper with
 * ProfilePathUtil and returns the wrapper and relations inside an OperationResult. Any exception
 * is caught, turned into a method fault on the result's error field and logged, so callers check
 * error instead of catching.
 */
package com.vmware.vsphere.client.hostprofile.data.h5;

import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.profile.host.ProfileManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.hostprofile.HostProfileUtils;
import com.vmware.vsphere.client.hostprofile.ProfilePathUtil;
import com.vmware.vsphere.client.hostprofile.data.ProfilePropertyPathRelation;
import com.vmware.vsphere.client.hostprofile.data.ProfileWrapper;
import com.vmware.vsphere.client.hostprofile.data.ProfileWrapperWithRelations;
import com.vmware.vsphere.client.hostprofile.impl.RelationsUtil;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@QueryBinding(value = "HostProfile")
public class EditHostProfileOriginalValuesData extends EditHostProfileData {
   private static final Log _logger =
         LogFactory.getLog(EditHostProfileOriginalValuesData.class);

   public OperationResult getHostApplyProfileData() {
      List<ProfilePropertyPathRelation> relations;
      ProfileWrapper profileWrapper;

      OperationResult result = new OperationResult();

      try {
         ProfileManager.HostProfileMetadata hostProfileMeta =
               HostProfileUtils.getHostProfileMetadata((ManagedObjectReference) provider,
                  ProfileManager.MetadataTypes.profile, ProfileManager.MetadataTypes.policy,
                  ProfileManager.MetadataTypes.category, ProfileManager.MetadataTypes.component);

         // Relations are derived from the policy metadata alone and travel with the wrapper in the
         // result.
         relations = RelationsUtil.retrieveRelations(hostProfileMeta.policyMetadata);

         // The tree is built directly from the provider reference and the metadata, with no
         // failure information placed into it.
         profileWrapper = ProfilePathUtil.buildProfileWrapper((ManagedObjectReference) provider,
               hostProfileMeta.profileMetadata,
               hostProfileMeta.policyMetadata, hostProfileMeta.profileCategoryMetadata,
               hostProfileMeta.profileComponentMetadata);

         ProfileWrapperWithRelations profileWrapperWithRelations = new ProfileWrapperWithRelations();
         profileWrapperWithRelations.profileWrapper = profileWrapper;
         profileWrapperWithRelations.relations = relations;
         result.result = profileWrapperWithRelations;
      } catch (Exception e) {
         // On failure, result.result stays unset, so the returned result carries only the fault.
         result.error = MixedUtil.getMethodFault(e);
         _logger.error("Error while retrieving HostApplyProfileData", e);
      }

      return result;
   }
}
