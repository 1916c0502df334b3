/*
 * Abstract base for per-host remediation rows: it reads name, icon, connection state, profile
 * reference and cluster. getIsHostStateValid is a template: it asks subclasses for the
 * customization-required and running-operation flags and passes them, with connection state and
 * hp, to HostProfileComplianceDataUtil. getCustomizationRequiredFormatted turns the same
 * customization flag into a localized yes or no string.
 */
package com.vmware.vsphere.client.hostprofile.data.h5.remediate;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.hostprofile.util.HostProfileComplianceDataUtil;
import com.vmware.vsphere.client.modules.api.util.ModulesApiUtil;

@Dto
@QueryBinding("HostSystem")
public abstract class RemediateHostDataModel extends IdentifiableQueryBinding {
   @Property("HostSystem/name")
   public String hostName;
   
   @Property("HostSystem/primaryIconId")
   public String hostPrimaryIconId;

   @Property("HostSystem/runtime/connectionState")
   public HostSystem.ConnectionState connectionState;
   
   @Property("HostSystem/hp")
   public ManagedObjectReference hp;
   
   /**
    * Reference to the host's cluster, read directly from the host.
    */
   @Property("HostSystem/cluster")
   public ManagedObjectReference clusterRef;
   /**
    * Cluster name reached by following the HostSystem/cluster relationship.
    */
   @Relationship("HostSystem/cluster")
   @Property("ClusterComputeResource/name")
   public String clusterName;
   
   /**
    * Casts the inherited provider, so it assumes the provider is a ManagedObjectReference.
    */
   public ManagedObjectReference getHostMor() {
      return (ManagedObjectReference) provider;
   }

   /**
    * Picks the customizationRequiredYes or customizationRequiredNo resource key from the subclass
    * flag and localizes it with ModulesApiUtil.
    */
   public String getCustomizationRequiredFormatted() {
      final boolean customizationRequired = getCustomizationRequired();
      return customizationRequired ? ModulesApiUtil.getString("hostCompliance.column.customizationRequiredYes"): ModulesApiUtil.getString("hostCompliance.column.customizationRequiredNo");
   }
   
   /**
    * Subclasses decide how customization need is read, either from a precomputed check or from the
    * answer file status.
    */
   public abstract boolean getCustomizationRequired();
   
   public abstract boolean getIsHpRelatedOperationRunning();
   
   /**
    * Calls both abstract methods, so a subclass's answers directly decide validity.
    */
   public boolean getIsHostStateValid() {
      final boolean isStatusRunning = getIsHpRelatedOperationRunning();
      final boolean customizationRequired = getCustomizationRequired();
      final boolean isHostConnected = isHostConnected();
      return HostProfileComplianceDataUtil.getIsHostStateValid(isStatusRunning, customizationRequired, isHostConnected, hp);
   }
   
   /**
    * Passes the raw connectionState to the util, which decides the connected case.
    */
   private boolean isHostConnected() {
      return HostProfileComplianceDataUtil.isHostConnected(connectionState);
   }
}
