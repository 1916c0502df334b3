package com.vmware.vsphere.client.h5.network.host.pnic.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.host.HostProxySwitch;
import com.vmware.vim.binding.vim.host.OpaqueSwitch;

/**
 * The physical adapters of a host with every kind of switch that can claim them: the standard
 * switches (inherited), the proxy switches of the distributed switches and the opaque switches.
 */
@QueryBinding("HostSystem")
public class HostPnicSwitchData extends HostPnicDetailsData {
   @Property("HostSystem/config/network/proxySwitch")
   public HostProxySwitch[] proxySwitches;

   @Property("HostSystem/config/network/opaqueSwitch")
   public OpaqueSwitch[] opaqueSwitches;
}
