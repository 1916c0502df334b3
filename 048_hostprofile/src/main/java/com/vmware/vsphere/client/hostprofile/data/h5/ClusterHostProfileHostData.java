/*
 * Maps a HostSystem query to the per-host state shown in a cluster's host profile compliance view,
 * reading compliance from the complianceResult66 property. The three transient fields feed derived
 * getters: answerFileValidationState drives getCustomizationRequired, while remediationState and
 * complianceCheckState feed getIsHpRelatedOperationRunning. getIsHostStateValid combines both with
 * the inherited connectionState and the host reference.
 */
package com.vmware.vsphere.client.hostprofile.data.h5;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.profile.host.AnswerFileStatusResult;
import com.vmware.vim.binding.vim.profile.host.ProfileManager;
import com.vmware.vsphere.client.hostprofile.HostProfileUtils;
import com.vmware.vsphere.client.hostprofile.data.h5.model.H5HostComplianceData;
import com.vmware.vsphere.client.hostprofile.util.HostProfileComplianceDataUtil;

@QueryBinding(value = "HostSystem")
public class ClusterHostProfileHostData extends ClusterHostProfileHostBaseData {
   @Property("HostSystem/remediationState")
   private transient HostSystem.RemediationState remediationState;

   @Property("HostSystem/answerFileValidationState")
   private transient AnswerFileStatusResult answerFileValidationState;

   @Property("HostSystem/complianceCheckState")
   private transient HostSystem.ComplianceCheckState complianceCheckState;

   @Property("HostSystem/complianceResult66")
   public H5HostComplianceData complianceResult;

   @Override
   public boolean getCustomizationRequired() {
      // Customization is required only when a validation state was returned and its status string
      // equals the name of the invalid answer file status; a null state counts as not required.
      return answerFileValidationState != null && ProfileManager.AnswerFileStatus.invalid.name().equals(answerFileValidationState.getStatus());
   }

   @Override
   public H5HostComplianceData getH5HostComplianceData() {
      return complianceResult;
   }

   public boolean getIsHpRelatedOperationRunning() {
      return HostProfileComplianceDataUtil.getIsHpRelatedOperationRunning(remediationState, complianceCheckState);
   }

   public boolean getIsHostStateValid() {
      boolean isStatusRunning = getIsHpRelatedOperationRunning();
      boolean customizationRequired = getCustomizationRequired();
      boolean isHostConnected = isHostConnected();

      // True only when all four hold: connected, no customization pending, no host profile
      // operation running, and a host reference present. For example, a connected host whose
      // answer file status is invalid yields false.
      return isHostConnected && !customizationRequired && !isStatusRunning && getHostMor() != null;
   }

   public String getCustomizationRequiredFormatted() {
      boolean customizationRequired = getCustomizationRequired();
      return customizationRequired ? HostProfileUtils.getLocalizedString("hostCompliance.column.customizationRequiredYes") :
                                     HostProfileUtils.getLocalizedString("hostCompliance.column.customizationRequiredNo");
   }

   public String getComplianceStatusLocalized() {
      return HostProfileComplianceDataUtil.getComplianceStatusLocalized(complianceResult.getComplianceStatus());
   }

   private boolean isHostConnected() {
      // Compares against the connectionState field inherited from the base class, so a null state
      // counts as not connected.
      return HostSystem.ConnectionState.connected == connectionState;
   }
}
