/*
 * Builds the profile tree for editing a host profile whose last validation failed, so each failure
 * appears next to the setting it concerns. getHostApplyProfileData loads the profile, policy,
 * category and component metadata for the provider. It then places the failures from
 * validationFailureInfo into the apply profile tree and groups the tree by category and component.
 * It returns the tree with the policy relations and the failure object inside an OperationResult.
 * Exceptions propagate to the caller rather than being caught here.
 */
package com.vmware.vsphere.client.hostprofile.data.h5;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.fault.ProfileUpdateFailed;
import com.vmware.vim.binding.vim.profile.host.HostProfile;
import com.vmware.vim.binding.vim.profile.host.ProfileManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vsphere.client.hostprofile.HostProfileUtils;
import com.vmware.vsphere.client.hostprofile.data.ProfilePropertyPathRelation;
import com.vmware.vsphere.client.hostprofile.data.ProfileWrapper;
import com.vmware.vsphere.client.hostprofile.data.ProfileWrapperWithErrors;
import com.vmware.vsphere.client.hostprofile.impl.ProcessUtil;
import com.vmware.vsphere.client.hostprofile.impl.RelationsUtil;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@QueryBinding(value = "HostProfile")
public class EditHostProfileFailedValuesData extends EditHostProfileData {
   private static final Log _logger =
         LogFactory.getLog(EditHostProfileFailedValuesData.class);

   @Property("HostProfile/validationFailureInfo")
   public transient HostProfile.ValidationFailureInfo validationFailureInfo;


   public OperationResult getHostApplyProfileData() throws Exception {
      List<ProfilePropertyPathRelation> relations;
      ProfileWrapper pwResult;
      OperationResult result;

      result = new OperationResult();

      // provider is cast here, so it must hold a ManagedObjectReference or the cast throws.
      ProfileManager.HostProfileMetadata hostProfileMeta =
            HostProfileUtils.getHostProfileMetadata((ManagedObjectReference) provider,
               ProfileManager.MetadataTypes.profile, ProfileManager.MetadataTypes.policy,
               ProfileManager.MetadataTypes.category, ProfileManager.MetadataTypes.component);

      relations = RelationsUtil.retrieveRelations(hostProfileMeta.policyMetadata);

      // A ProfileUpdateFailed is built from the stored failures so that one object both marks the
      // errors in the tree and is returned to the client with it.
      ProfileUpdateFailed profileUpdateFailed = new ProfileUpdateFailed();
      profileUpdateFailed.setFailure(validationFailureInfo.getFailures());
      pwResult = HostProfileUtils.placeErrorsInProfileTree(validationFailureInfo.applyProfile,
            hostProfileMeta.profileMetadata,
            hostProfileMeta.policyMetadata, profileUpdateFailed, true);

      // Runs after the errors are placed, so the already annotated wrapper is regrouped by
      // category and component metadata.
      pwResult = ProcessUtil.addCategoriesAndComponents(pwResult,
            hostProfileMeta.profileCategoryMetadata, hostProfileMeta.profileComponentMetadata);

      ProfileWrapperWithErrors wrapperWithErrors = new ProfileWrapperWithErrors();
      wrapperWithErrors.profileWrapper = pwResult;
      wrapperWithErrors.profileUpdateFailed = profileUpdateFailed;
      wrapperWithErrors.relations = relations;
      result.result = wrapperWithErrors;

      return result;
   }
}
