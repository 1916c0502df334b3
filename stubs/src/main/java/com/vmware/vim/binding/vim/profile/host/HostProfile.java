// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.profile.host;

import com.vmware.vim.binding.vim.fault.ProfileUpdateFailed;
import com.vmware.vim.binding.vim.profile.ComplianceLocator;
import com.vmware.vim.binding.vim.profile.ComplianceProfile;
import com.vmware.vim.binding.vim.profile.DeferredPolicyOptionParameter;
import com.vmware.vim.binding.vim.profile.Profile;
import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

@com.vmware.vim.binding.vmodl.wsdlName("HostProfile")
public interface HostProfile extends Profile {
   void ResetValidationState();
   ManagedObjectReference getReferenceHost();
   void updateReferenceHost(ManagedObjectReference host);
   ExecuteResult execute(ManagedObjectReference host, DeferredPolicyOptionParameter[] deferredParam);
   void update(Profile.ConfigSpec config);
   void validate(Profile.ConfigSpec config);

   public static class ConfigInfo extends Profile.ConfigInfo {
      public HostApplyProfile applyProfile;
      public ComplianceProfile customComplyProfile;
      public String[] disabledExpressionList;
      public ComplianceLocator[] defaultComplyLocator;
      public Profile.Description description;
   }

   public static class CompleteConfigSpec extends Profile.ConfigSpec {
      public HostApplyProfile applyProfile;
      public ComplianceProfile customComplyProfile;
      public String[] disabledExpressionList;
      public ManagedObjectReference validatorHost;
      public Boolean validating;
   }

   public static class HostBasedConfigSpec extends Profile.ConfigSpec {
      public ManagedObjectReference host;
      public Boolean useHostProfileEngine;
   }

   public static class SerializedHostProfileSpec extends Profile.CreateSpec {
      public String profileConfigString;
      public Boolean validating;

      public void setProfileConfigString(String profileConfigString) {
         this.profileConfigString = profileConfigString;
      }
   }

   public static class ValidationFailureInfo extends DynamicData {
      public ProfileUpdateFailed.UpdateFailure[] failures;
      public HostApplyProfile applyProfile;

      public ProfileUpdateFailed.UpdateFailure[] getFailures() {
         return failures;
      }
   }

   /**
    * Only Running is declared, while the vSphere API's host profile validation state also has
    * Ready and Failed.
    */
   public enum ValidationState {
      Running;
   }
}
