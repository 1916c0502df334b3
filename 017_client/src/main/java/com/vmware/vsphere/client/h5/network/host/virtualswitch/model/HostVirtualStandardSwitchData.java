/*
 * Query binding over a HostSystem: each annotated field is filled from the property path it names
 * on that host. One result object carries both the host's standard switch array and its network
 * capability.
 */
package com.vmware.vsphere.client.h5.network.host.virtualswitch.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.host.VirtualSwitch;
import com.vmware.vsphere.client.modules.api.network.HostNetworkCapability;

/**
 * The standard switches of a host with the host's network capability.
 */
@QueryBinding("HostSystem")
public class HostVirtualStandardSwitchData extends IdentifiableQueryBinding {
   @Property("HostSystem/config/network/vswitch")
   public VirtualSwitch[] standardSwitches;

   @Property("HostSystem/hostNetworkCapability")
   public HostNetworkCapability hostNetworkCapability;
}
