package com.vmware.vsphere.client.h5.network.host.virtualswitch.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.host.PhysicalNic;
import com.vmware.vim.binding.vim.host.PortGroup;
import com.vmware.vim.binding.vim.host.VirtualSwitch;

/**
 * The standard port groups of a host with the standard switches and physical adapters that
 * their policies are computed from.
 */
@QueryBinding("HostSystem")
public class HostVirtualSwitchPortGroupData extends IdentifiableQueryBinding {
   @Property("HostSystem/config/network/portgroup")
   public PortGroup[] portGroups;

   @Property("HostSystem/config/network/vswitch")
   public VirtualSwitch[] standardSwitches;

   @Property("HostSystem/config/network/pnic")
   public PhysicalNic[] pnics;
}
