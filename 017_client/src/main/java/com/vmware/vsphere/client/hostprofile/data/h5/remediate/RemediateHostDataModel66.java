/*
 * Remediation row for the complianceResult66 property. It works out customization need from the
 * answer file status and detects running host profile operations from remediation and compliance
 * check state. Both results feed the base class's getIsHostStateValid.
 */
package com.vmware.vsphere.client.hostprofile.data.h5.remediate;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.profile.host.AnswerFileStatusResult;
import com.vmware.vsphere.client.hostprofile.data.h5.model.H5HostComplianceData;
import com.vmware.vsphere.client.hostprofile.util.HostProfileComplianceDataUtil;

@QueryBinding("HostSystem")
public class RemediateHostDataModel66 extends RemediateHostDataModel {

   /**
    * Raw answer file status; getCustomizationRequired interprets it.
    */
   @Property("HostSystem/answerFileValidationState")
   public transient AnswerFileStatusResult answerFileValidationState;
   
   /**
    * Used together with complianceCheckState to detect a running operation.
    */
   @Property("HostSystem/remediationState")
   public transient HostSystem.RemediationState remediationState;
   
   @Property("HostSystem/complianceCheckState")
   public transient HostSystem.ComplianceCheckState complianceCheckState;
   
   @Property("HostSystem/complianceResult66")
   public H5HostComplianceData complianceResult;
   
   /**
    * Expects complianceResult to be filled before it is called, since it reads its status
    * directly.
    */
   public String getComplianceStatusLocalized() {
      return HostProfileComplianceDataUtil.getComplianceStatusLocalized(complianceResult.getComplianceStatus());
   }

   /**
    * A missing answer file state counts as no customization required.
    */
   @Override
   public boolean getCustomizationRequired() {
      if (answerFileValidationState == null) {
         return false;
      }
      return HostProfileComplianceDataUtil.getAreHostCustomizationsRequired(answerFileValidationState.getStatus());
   }

   /**
    * Unlike HostPrecheckResultData, this makes no server version check before asking the util.
    */
   @Override
   public boolean getIsHpRelatedOperationRunning() {
      return HostProfileComplianceDataUtil.getIsHpRelatedOperationRunning(remediationState, complianceCheckState);
   }
}
