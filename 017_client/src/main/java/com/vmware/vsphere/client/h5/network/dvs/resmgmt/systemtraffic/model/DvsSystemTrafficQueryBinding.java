/*
 * Query-bound model that reads whether network resource management is enabled and its version,
 * plus the infrastructure traffic resource config and resource control statistics, for the system
 * traffic page.
 */
package com.vmware.vsphere.client.h5.network.dvs.resmgmt.systemtraffic.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vsphere.client.dvs.api.info.DvsResControlStatistics;

@QueryBinding(value = "VmwareDistributedVirtualSwitch")
public class DvsSystemTrafficQueryBinding {
   @Property(value = "VmwareDistributedVirtualSwitch/config/networkResourceManagementEnabled")
   public Boolean niocEnabled;

   /**
    * Read from the switch itself, not from its config object like the enabled flag.
    */
   @Property(value = "VmwareDistributedVirtualSwitch/networkResourceManagementVersion")
   public Integer niocVersion;

   @Property(value = "VmwareDistributedVirtualSwitch/config/infrastructureTrafficResourceConfig")
   public DistributedVirtualSwitch.HostInfrastructureTrafficResource[] infrastructureTrafficResource;

   @Property(value = "VmwareDistributedVirtualSwitch/resControlStatistics")
   public DvsResControlStatistics resControlStatistics;
}
