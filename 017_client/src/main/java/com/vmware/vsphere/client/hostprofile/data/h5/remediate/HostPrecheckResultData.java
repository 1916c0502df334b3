/*
 * Extends precheck availability with the inputs needed to judge a host for remediation: name,
 * parent cluster DRS settings, maintenance mode, connection state, answer file state, compliance
 * check state and host profile reference. getPrecheckResult hands the spec and DRS inputs to
 * HostRemediateStatusUtil. getIsHostStateValid combines three private checks with hp through
 * HostProfileComplianceDataUtil.
 */
package com.vmware.vsphere.client.hostprofile.data.h5.remediate;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.cluster.DrsConfigInfo;
import com.vmware.vim.binding.vim.profile.host.AnswerFileStatusResult;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vsphere.client.hostprofile.data.h5.remediate.util.HostRemediateStatusUtil;
import com.vmware.vsphere.client.hostprofile.util.HostProfileComplianceDataUtil;

@QueryBinding("HostSystem")
public class HostPrecheckResultData extends HostPrecheckAvailabilityData {
   
   @Property("HostSystem/name")
   public String name;
   
   /**
    * Read from the host's parent through a relationship, and kept as a boxed Boolean so an unset
    * value stays null instead of false.
    */
   @Property("ClusterComputeResource/configurationEx/drsConfig/enabled")
   @Relationship("HostSystem/parent")
   protected Boolean clusterDrsEnabled;
   
   @Property("ClusterComputeResource/configurationEx/drsConfig/defaultVmBehavior")
   @Relationship("HostSystem/parent")
   protected DrsConfigInfo.DrsBehavior defaultDrsBehavior;
   
   /**
    * A primitive, so it reads false when the property is not filled.
    */
   @Property("HostSystem/runtime/inMaintenanceMode")
   protected boolean inMaintenanceMode;

   @Property("HostSystem/runtime/connectionState")
   protected HostSystem.ConnectionState connectionState;

   @Property("HostSystem/answerFileValidationState")
   protected AnswerFileStatusResult answerFileValidationState;

   @Property("HostSystem/complianceCheckState")
   private HostSystem.ComplianceCheckState complianceCheckState;
   
   @Property("HostSystem/hp")
   protected ManagedObjectReference hp;

   /**
    * Subclasses may override this; HostPrecheck60AvailabilityData uses a task list instead.
    */
   public HostRemediateResult getPrecheckResult() {
      return HostRemediateStatusUtil.getPrecheckResult(precheckRemediationResult, clusterDrsEnabled, defaultDrsBehavior, inMaintenanceMode);
   }
   
   /**
    * Casts the inherited provider reference, so it assumes the binding's provider is a
    * ManagedObjectReference.
    */
   public ManagedObjectReference getHostMor() {
      return (ManagedObjectReference) provider;
   }

   /**
    * False when no answer file state was read; otherwise the util decides from the status.
    */
   private boolean getAreHostCustomizationsRequired() {
      return answerFileValidationState != null && HostProfileComplianceDataUtil.getAreHostCustomizationsRequired(answerFileValidationState.getStatus());
   }

   /**
    * Collects the running-operation, customization and connection flags before delegating, so each
    * check runs exactly once per call.
    */
   public boolean getIsHostStateValid() {
      final boolean isStatusRunning = getIsHpRelatedOperationRunning();
      final boolean areHostCustomizationsRequired = getAreHostCustomizationsRequired();
      final boolean isHostConnected = isHostConnected();
      return HostProfileComplianceDataUtil.getIsHostStateValid(isStatusRunning, areHostCustomizationsRequired, isHostConnected, hp);
   }

   private boolean getIsHpRelatedOperationRunning() {
      final ManagedObjectReference ref = getHostMor();
      // Short-circuit: the util's running-operation check runs only when is66VcOrLaterByServerGuid
      // is true for the host's server GUID; otherwise the result is false.
      return VcServiceUtil.is66VcOrLaterByServerGuid(ref.getServerGuid()) && HostProfileComplianceDataUtil.getIsHpRelatedOperationRunning(remediationState, complianceCheckState);
   }

   /**
    * Leaves it to the util to interpret connectionState, including a null value.
    */
   private boolean isHostConnected() {
      return HostProfileComplianceDataUtil.isHostConnected(connectionState);
   }
}
