/*
 * Loads one host's name and parent reference, plus settings read from the parent through the
 * HostSystem/parent relationship: DRS enabled, host count, vSAN enabled and evacuation pre-check
 * support. The host and parent vSAN flags are private and are exposed only combined, through
 * getIsVsanSupportedAndEnabled.
 */
package com.vmware.vsphere.client.h5.host.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

@QueryBinding("HostSystem")
public class HostMaintenanceModeData extends IdentifiableQueryBinding {

   @Property("HostSystem/name")
   public String hostName;

   @Property("HostSystem/parent")
   public ManagedObjectReference clusterMor;

   @Relationship("HostSystem/parent")
   @Property("ClusterComputeResource/configurationEx/drsConfig/enabled")
   public Boolean drsEnabled;

   @Relationship("HostSystem/parent")
   @Property("ClusterComputeResource/host/length")
   public Integer hostCount;

   @Property("HostSystem/config/vsanHostConfig/enabled")
   private Boolean vsanEnabledOnHost;

   @Relationship("HostSystem/parent")
   @Property("ClusterComputeResource/configurationEx/vsanConfigInfo/enabled")
   private Boolean vsanEnabledOnCluster;

   @Relationship("HostSystem/parent")
   @Property("ClusterComputeResource/evacuationStatusSupportedOnCluster")
   public Boolean isPreCheckEvacuationSupported;

   /**
    * A null flag on either side counts as disabled, so this returns true only when both flags are
    * true. The return type is Boolean, but the value is never null.
    */
   public Boolean getIsVsanSupportedAndEnabled() {
      return vsanEnabledOnCluster != null && vsanEnabledOnCluster &&
            vsanEnabledOnHost != null && vsanEnabledOnHost;
   }

}
