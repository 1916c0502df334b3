/*
 * Abstract query-bound HostSystem model for remediation. The data service fills the host name,
 * icon, connection state, profile and cluster fields. Subclasses answer whether customization is
 * required and whether a host-profile operation is running. getIsHostStateValid combines those two
 * answers with the connection state and the profile reference through
 * HostProfileComplianceDataUtil.
 */
package com.vmware.vsphere.client.hostprofile.data.h5.remediate;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.hostprofile.HostProfileUtils;
import com.vmware.vsphere.client.hostprofile.util.HostProfileComplianceDataUtil;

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

   @Property("HostSystem/cluster")
   public ManagedObjectReference clusterRef;

   /**
    * Follows the host's cluster relationship to read the cluster's name, while clusterRef holds
    * the reference itself.
    */
   @Relationship("HostSystem/cluster")
   @Property("ClusterComputeResource/name")
   public String clusterName;

   /**
    * Treats the identifier held by the base binding as the host's managed object reference, and
    * the cast assumes it is one.
    */
   public ManagedObjectReference getHostMor() {
      return (ManagedObjectReference) provider;
   }

   /**
    * Maps the subclass flag to a localized yes or no string for display.
    */
   public String getCustomizationRequiredFormatted() {
      boolean customizationRequired = getCustomizationRequired();

      return customizationRequired
            ? HostProfileUtils.getLocalizedString("hostCompliance.column.customizationRequiredYes")
            : HostProfileUtils.getLocalizedString("hostCompliance.column.customizationRequiredNo");
   }

   abstract public boolean getCustomizationRequired();

   abstract public boolean getIsHpRelatedOperationRunning();

   public boolean getIsHostStateValid() {
      boolean isStatusRunning = getIsHpRelatedOperationRunning();
      boolean customizationRequired = getCustomizationRequired();
      boolean isHostConnected = isHostConnected();

      return HostProfileComplianceDataUtil.getIsHostStateValid(isStatusRunning, customizationRequired,
            isHostConnected, hp);
   }

   private boolean isHostConnected() {
     return HostProfileComplianceDataUtil.isHostConnected(connectionState);
   }

}
