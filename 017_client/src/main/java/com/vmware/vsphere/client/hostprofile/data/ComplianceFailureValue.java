/*
 * Flattened, display-ready form of one compliance failure, copying its message and values as
 * strings.
 */
package com.vmware.vsphere.client.hostprofile.data;

import com.vmware.vim.binding.vim.profile.ComplianceResult;

public class ComplianceFailureValue {
   public String failureMessage;
   public String parameterName;
   public String profileInstance;
   public String hostValue;
   public String profilePath;
   public String profileValue;

   /**
    * With a null complianceValues, every field but failureMessage stays null; hostValue and
    * profileValue are converted with toString only when non-null, and parameterName and
    * profilePath are never set by this constructor.
    */
   public ComplianceFailureValue(String failureMessage,
         ComplianceResult.ComplianceFailure.ComplianceFailureValues complianceValues) {
      this.failureMessage = failureMessage;

      if (complianceValues == null) {
         return;
      }

      this.profileInstance = complianceValues.profileInstance;
      if (complianceValues.hostValue != null) {
         this.hostValue = complianceValues.hostValue.toString();
      }
      if (complianceValues.profileValue != null) {
         this.profileValue = complianceValues.profileValue.toString();
      }
   }
}
