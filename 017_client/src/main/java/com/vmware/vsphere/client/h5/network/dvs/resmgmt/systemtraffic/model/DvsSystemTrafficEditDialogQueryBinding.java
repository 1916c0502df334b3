/*
 * Query-bound model that reads from a VmwareDistributedVirtualSwitch the config version, resource
 * control statistics, per-traffic infrastructure resource config and product version, which feed
 * the system traffic edit dialog.
 */
package com.vmware.vsphere.client.h5.network.dvs.resmgmt.systemtraffic.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vsphere.client.dvs.api.info.DvsResControlStatistics;

@QueryBinding(value = "VmwareDistributedVirtualSwitch")
public class DvsSystemTrafficEditDialogQueryBinding {

   @Property(value = "VmwareDistributedVirtualSwitch/config/configVersion")
   public String configVersion;

   @Property(value = "VmwareDistributedVirtualSwitch/resControlStatistics")
   public DvsResControlStatistics resControlStatistics;

   @Property(value = "VmwareDistributedVirtualSwitch/config/infrastructureTrafficResourceConfig")
   public DistributedVirtualSwitch.HostInfrastructureTrafficResource[] infrastructureTrafficResource;

   /**
    * This is the switch's product version, not the config version read above.
    */
   @Property(value = "VmwareDistributedVirtualSwitch/config/productInfo/version")
   public String dvsVersion;
}
