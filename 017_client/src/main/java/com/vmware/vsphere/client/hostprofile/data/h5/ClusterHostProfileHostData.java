/*
 * Per-host binding for newer hosts that adds remediation, compliance-check and answer-file
 * validation states and the complianceResult66 result to the base fields. Its getters combine
 * these states. Customization is required when the answer-file status equals the name of the
 * invalid status. A profile operation counts as running when the utility says so for the two
 * states. The host is valid only when it is connected, needs no customization, is not busy and has
 * a reference. Other getters turn the flag and compliance status into localized text.
 */
package com.vmware.vsphere.client.hostprofile.data.h5;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.profile.host.AnswerFileStatusResult;
import com.vmware.vim.binding.vim.profile.host.ProfileManager;
import com.vmware.vsphere.client.hostprofile.data.h5.model.H5HostComplianceData;
import com.vmware.vsphere.client.hostprofile.util.HostProfileComplianceDataUtil;
import com.vmware.vsphere.client.modules.api.util.ModulesApiUtil;

/**
 * This class is used for getting compliance status and all other fields
 * related to "compliant-host" attribute for vSphere version 6.6 and above.
 */
@QueryBinding("HostSystem")
public class ClusterHostProfileHostData extends ClusterHostProfileHostBaseData {
   /**
    * These state fields are transient, so Java serialization of this object leaves them out; they
    * are read only through the getters below.
    */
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
      // A null validation state means no customization is needed; otherwise the status string is
      // compared with the invalid constant's name, so a status of "invalid" gives true and any
      // other string false.
      return answerFileValidationState != null &&
         ProfileManager.AnswerFileStatus.invalid.name().equals(answerFileValidationState.getStatus());
   }


   @Override
   public H5HostComplianceData getH5HostComplianceData() {
      return complianceResult;
   }

   /**
    * The remediation and compliance-check states are passed as loaded, including null values, and
    * the utility decides what counts as running.
    */
   public boolean getIsHpRelatedOperationRunning() {
      return HostProfileComplianceDataUtil.getIsHpRelatedOperationRunning(remediationState, complianceCheckState);
   }

   public boolean getIsHostStateValid() {
      boolean isHpRelatedOperationRunning = getIsHpRelatedOperationRunning();
      boolean customizationRequired = getCustomizationRequired();
      boolean hostConnected = isHostConnected();

      // All four conditions must hold; for example, a connected host with a valid answer file and
      // no running operation but a null provider still yields false.
      return hostConnected &&
         !customizationRequired &&
         !isHpRelatedOperationRunning &&
         getHostMor() != null;
   }

   public String getCustomizationRequiredFormatted() {
      boolean customizationRequired = getCustomizationRequired();
      // Chooses between two fixed resource keys and lets ModulesApiUtil return the localized text.
      return customizationRequired ? ModulesApiUtil.getString("hostCompliance.column.customizationRequiredYes")
                                   : ModulesApiUtil.getString("hostCompliance.column.customizationRequiredNo");
   }

   /**
    * complianceResult must be loaded; when it is null this throws NullPointerException before the
    * utility is reached.
    */
   public String getComplianceStatusLocalized() {
      return HostProfileComplianceDataUtil.getComplianceStatusLocalized(complianceResult.getComplianceStatus());
   }

   /**
    * Any state other than connected, including a null state, counts as not connected.
    */
   private boolean isHostConnected() {
      return HostSystem.ConnectionState.connected == connectionState;
   }
}
