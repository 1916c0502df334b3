/*
 * Query binding over a distributed switch that reads its config version, resource control
 * statistics and infrastructure traffic resource configuration.
 */
package com.vmware.vsphere.client.h5.network.dvs.resmgmt.systemtraffic.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vsphere.client.dvs.api.info.DvsResControlStatistics;

@QueryBinding("VmwareDistributedVirtualSwitch")
public class DvsSystemTrafficEditDialogQueryBinding {

   @Property("VmwareDistributedVirtualSwitch/config/configVersion")
   public String configVersion;

   @Property("VmwareDistributedVirtualSwitch/resControlStatistics")
   public DvsResControlStatistics resControlStatistics;

   /**
    * One array element per infrastructure traffic resource entry the switch reports; this class
    * does no filtering by key.
    */
   @Property("VmwareDistributedVirtualSwitch/config/infrastructureTrafficResourceConfig")
   public DistributedVirtualSwitch.HostInfrastructureTrafficResource[] infrastructureTrafficResource;
}
