/*
 * Holds one compliance failure as plain strings. The constructor always stores the message and,
 * when failure values are given, copies the profile instance and turns non-null host and profile
 * values into text with toString.
 */
package com.vmware.vsphere.client.hostprofile.data;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.profile.ComplianceResult;
import com.vmware.vise.core.model.data;

@data
public class ComplianceFailureValue extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public String parameterName;
   public String profilePath;
   public String profileInstance;
   public String hostValue;
   public String profileValue;
   public String failureMessage;

   public ComplianceFailureValue(String failureMessage,
         ComplianceResult.ComplianceFailure.ComplianceFailureValues failureValues) {
      super();
      this.failureMessage = failureMessage;
      // With null values only the message is set, and every other field stays null.
      if(failureValues == null) {
         return;
      }
      profileInstance = failureValues.profileInstance;
      if(failureValues.hostValue != null) {
         hostValue = failureValues.hostValue.toString();
      }
      if(failureValues.profileValue != null) {
         profileValue = failureValues.profileValue.toString();
      }

   }


}
