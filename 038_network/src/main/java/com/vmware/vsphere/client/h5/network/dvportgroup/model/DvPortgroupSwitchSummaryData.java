/*
 * Switch-side query model nested into the portgroup summary. The PVLAN map feeds the VLAN summary
 * label, and a non-empty switch name enables the port meter.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;

@QueryBinding("AnyDistributedVirtualSwitch")
public class DvPortgroupSwitchSummaryData {
   @Property("AnyDistributedVirtualSwitch/config/pvlanConfig")
   public VmwareDistributedVirtualSwitch.PvlanMapEntry[] pvlanConfigs;

   @Property("AnyDistributedVirtualSwitch/name")
   public String switchName;
}
