/*
 * Narrow host query binding that reads only the standard switches and physical NICs from the host
 * network config.
 */
package com.vmware.vsphere.client.h5.network.host.virtualswitch.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.host.PhysicalNic;
import com.vmware.vim.binding.vim.host.VirtualSwitch;

@QueryBinding("HostSystem")
public class HostVirtualSwitchPoliciesData {

   @Property("HostSystem/config/network/vswitch")
   public VirtualSwitch[] standardSwitches;

   @Property("HostSystem/config/network/pnic")
   public PhysicalNic[] pnics;
}
