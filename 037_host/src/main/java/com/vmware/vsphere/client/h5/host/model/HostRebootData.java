/*
 * Loads a host's name, parent reference and maintenance-mode flag, plus vSAN flags for the host
 * and its parent that are exposed only combined.
 */
package com.vmware.vsphere.client.h5.host.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

@QueryBinding("HostSystem")
public class HostRebootData extends IdentifiableQueryBinding {

   @Property("HostSystem/name")
   public String hostName;

   @Property("HostSystem/parent")
   public ManagedObjectReference clusterMor;

   @Property("HostSystem/inMaintenanceMode")
   public boolean inMaintenanceMode;

   @Property("HostSystem/config/vsanHostConfig/enabled")
   private Boolean vsanEnabledOnHost;

   @Relationship("HostSystem/parent")
   @Property("ClusterComputeResource/configurationEx/vsanConfigInfo/enabled")
   private Boolean vsanEnabledOnCluster;

   public Boolean getIsVsanSupportedAndEnabled() {
      // Both flags must be non-null and true; this is the same rule as in HostMaintenanceModeData.
      return vsanEnabledOnCluster != null && vsanEnabledOnCluster &&
            vsanEnabledOnHost != null && vsanEnabledOnHost;
   }

}
