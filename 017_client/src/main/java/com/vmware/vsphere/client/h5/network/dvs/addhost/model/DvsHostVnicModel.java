/*
 * Loads the network configuration of a HostSystem needed to place its host virtual NICs: the vnics
 * plus the standard, proxy and opaque switches, opaque networks and standard port groups they may
 * attach to. It extends DvsHostNicModel for the host name. Unlike DvsHostPnicModel, it carries
 * vnics, opaque networks and port groups instead of physical NICs.
 */
package com.vmware.vsphere.client.h5.network.dvs.addhost.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.host.HostProxySwitch;
import com.vmware.vim.binding.vim.host.OpaqueNetworkInfo;
import com.vmware.vim.binding.vim.host.OpaqueSwitch;
import com.vmware.vim.binding.vim.host.PortGroup;
import com.vmware.vim.binding.vim.host.VirtualNic;
import com.vmware.vim.binding.vim.host.VirtualSwitch;

/**
 * Query binding a host system with all possible NICs
 * Modelled only with those properties required for virtual nic allocation
 */
@QueryBinding("HostSystem")
public class DvsHostVnicModel extends DvsHostNicModel {

   @Property("HostSystem/config/network/vnic")
   public VirtualNic[] vnics;

   @Property("HostSystem/config/network/vswitch")
   public VirtualSwitch[] vswitches;

   @Property("HostSystem/config/network/proxySwitch")
   public HostProxySwitch[] proxySwitches;

   @Property("HostSystem/config/network/opaqueSwitch")
   public OpaqueSwitch[] opaqueSwitches;

   @Property("HostSystem/config/network/opaqueNetwork")
   public OpaqueNetworkInfo[] opaqueNetwork;

   @Property("HostSystem/config/network/portgroup")
   public PortGroup[] portGroups;
}
