/*
 * Converts a profile update failure into a flat data object. getInstance returns null for a null
 * failure; otherwise it localizes the error message through HostProfileUtils when one exists and
 * copies the profile path, policy id and parameter id from the failure's property path, leaving
 * fields null when their source is absent.
 */
package com.vmware.vsphere.client.hostprofile.data;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.fault.ProfileUpdateFailed;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vise.core.model.data;
import com.vmware.vise.core.model.optional;
import com.vmware.vsphere.client.hostprofile.HostProfileUtils;

@Dto
@data
public class ProfileUpdateFailure extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   @optional
   public String errorMessage;

   // The rest are taken from the failure's profile path
   @optional
   public String profilePath;
   @optional
   public String policyId;
   @optional
   public String parameterId;


   public static ProfileUpdateFailure getInstance(ProfileUpdateFailed.UpdateFailure failure) {
      // ProfileWrapper.addError relies on this null to skip the failure entirely.
      if(failure == null) return null;

      ProfileUpdateFailure result = new ProfileUpdateFailure();
      if(failure.errMsg != null) {
         result.errorMessage = HostProfileUtils.getLocalizedMessage(failure.getErrMsg());
      }

      if(failure.profilePath != null) {
         result.profilePath = failure.profilePath.profilePath;
         result.policyId = failure.profilePath.policyId;
         result.parameterId = failure.profilePath.parameterId;
      }

      return result;
   }
}
