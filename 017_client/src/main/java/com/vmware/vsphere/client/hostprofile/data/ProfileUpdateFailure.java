package com.vmware.vsphere.client.hostprofile.data;

import com.vmware.vim.binding.vim.fault.ProfileUpdateFailed;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vise.core.model.annotation.optional;
import com.vmware.vsphere.client.hostprofile.util.HostProfileUtils;

/**
 * Representation of a profile validation failure. High level abstraction of
 * {@link ProfileUpdateFailed.UpdateFailure}.
 */
@Dto
public class ProfileUpdateFailure {
   @optional
   public String errorMessage;
   @optional
   public String profilePath;
   @optional
   public String policyId;
   @optional
   public String parameterId;

   /**
    * Returns an instance of ProfileUpdateFailure that corresponds to the given
    * UpdateFailure, or null if no failure is given.
    */
   public static ProfileUpdateFailure getInstance(ProfileUpdateFailed.UpdateFailure failure) {
      if (failure == null) {
         return null;
      }

      ProfileUpdateFailure result = new ProfileUpdateFailure();
      if (failure.errMsg != null) {
         result.errorMessage = HostProfileUtils.getLocalizedMessage(failure.getErrMsg());
      }
      if (failure.profilePath != null) {
         result.profilePath = failure.profilePath.profilePath;
         result.policyId = failure.profilePath.policyId;
         result.parameterId = failure.profilePath.parameterId;
      }

      return result;
   }
}
