/*
 * Builds the edit-profile tree for a host profile whose stored validation failed, with the
 * failures marked in it. It fetches the profile's metadata, derives property relations from the
 * policy metadata, places the stored failures into the failure info's apply profile tree, then
 * adds categories and components. The tree, the failure object and the relations are returned
 * together in an OperationResult.
 */
package com.vmware.vsphere.client.hostprofile.data.h5;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.fault.ProfileUpdateFailed;
import com.vmware.vim.binding.vim.profile.host.HostProfile;
import com.vmware.vim.binding.vim.profile.host.ProfileManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vsphere.client.hostprofile.data.ProfilePropertyPathRelation;
import com.vmware.vsphere.client.hostprofile.data.ProfileWrapper;
import com.vmware.vsphere.client.hostprofile.data.ProfileWrapperWithErrors;
import com.vmware.vsphere.client.hostprofile.util.HostProfileUtils;
import com.vmware.vsphere.client.hostprofile.util.ProcessUtil;
import com.vmware.vsphere.client.hostprofile.util.RelationsUtil;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@QueryBinding("HostProfile")
public class EditHostProfileFailedValuesData extends EditHostProfileData {

   private static final Log _logger = LogFactory.getLog(EditHostProfileFailedValuesData.class);

   @Property("HostProfile/validationFailureInfo")
   public transient HostProfile.ValidationFailureInfo validationFailureInfo;

   /**
    * Any exception from the metadata call or the utilities reaches the caller, unlike the
    * original-values binding, which catches it; validationFailureInfo must be loaded or this
    * throws NullPointerException.
    */
   public OperationResult getHostApplyProfileData() throws Exception {
      OperationResult result = new OperationResult();

      // Profile, policy, category and component metadata are requested together because the steps
      // below use each of them.
      ProfileManager.HostProfileMetadata hostProfileMeta = HostProfileUtils.getHostProfileMetadata((ManagedObjectReference)provider,
         ProfileManager.MetadataTypes.profile, ProfileManager.MetadataTypes.policy,
         ProfileManager.MetadataTypes.category, ProfileManager.MetadataTypes.component);

      List<ProfilePropertyPathRelation> relations =
         RelationsUtil.retrieveRelations(hostProfileMeta.policyMetadata);

      ProfileUpdateFailed profileUpdateFailed = new ProfileUpdateFailed();
      // The failures are wrapped in a ProfileUpdateFailed fault so they can be handed to
      // placeErrorsInProfileTree and later returned to the client beside the tree.
      profileUpdateFailed.setFailure(validationFailureInfo.getFailures());

      // Errors are placed into the apply profile that came with the validation failure, not into
      // the profile's current settings.
      ProfileWrapper pwResult = HostProfileUtils.placeErrorsInProfileTree(validationFailureInfo.applyProfile,
         hostProfileMeta.profileMetadata, hostProfileMeta.policyMetadata, profileUpdateFailed, true);

      // Categories and components are added after the errors are placed, to the wrapper that
      // placement returned.
      pwResult = ProcessUtil
         .addCategoriesAndComponents(pwResult, hostProfileMeta.profileCategoryMetadata,
            hostProfileMeta.profileComponentMetadata);

      ProfileWrapperWithErrors wrapperWithErrors = new ProfileWrapperWithErrors();
      wrapperWithErrors.profileWrapper = pwResult;
      wrapperWithErrors.profileUpdateFailed = profileUpdateFailed;
      wrapperWithErrors.relations = relations;

      // Only result is set here; error stays unset because failures are thrown rather than
      // recorded.
      result.result = wrapperWithErrors;

      return result;
   }
}
