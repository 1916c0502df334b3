/*
 * Declares a query binding on HostSystem objects that gathers in one query the RDMA devices along
 * with the physical NICs, three kinds of switch, port groups, opaque networks, VMkernel NICs and
 * network stack instances, each from its own path under the host's network configuration.
 */
package com.vmware.vsphere.client.h5.network.host.rdma.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.host.HostProxySwitch;
import com.vmware.vim.binding.vim.host.NetStackInstance;
import com.vmware.vim.binding.vim.host.OpaqueNetworkInfo;
import com.vmware.vim.binding.vim.host.OpaqueSwitch;
import com.vmware.vim.binding.vim.host.PhysicalNic;
import com.vmware.vim.binding.vim.host.PortGroup;
import com.vmware.vim.binding.vim.host.RdmaDevice;
import com.vmware.vim.binding.vim.host.VirtualNic;
import com.vmware.vim.binding.vim.host.VirtualSwitch;

/**
 * Binding class for network/adapter vmk query
 */
@QueryBinding("HostSystem")
public class RdmaAdapterVmksQueryBinding extends IdentifiableQueryBinding {

   @Property("HostSystem/config/network/rdmaDevice")
   public RdmaDevice[] rdmaDevices;

   @Property("HostSystem/config/network/pnic")
   public PhysicalNic[] pnics;

   /**
    * Proxy, standard and opaque switches come from separate paths, so each kind arrives in its own
    * array.
    */
   @Property("HostSystem/config/network/proxySwitch")
   public HostProxySwitch[] proxySwitches;

   @Property("HostSystem/config/network/vswitch")
   public VirtualSwitch[] vswitches;

   @Property("HostSystem/config/network/opaqueSwitch")
   public OpaqueSwitch[] opaqueSwitches;

   @Property("HostSystem/config/network/portgroup")
   public PortGroup[] portGroups;
   
   @Property("HostSystem/config/network/opaqueNetwork")
   public OpaqueNetworkInfo[] opaqueNetworks;
   
   @Property("HostSystem/config/network/vnic")
   public VirtualNic[] vnics;

   /**
    * Named in the singular although it holds an array, matching the last segment of its path.
    */
   @Property("HostSystem/config/network/netStackInstance")
   public NetStackInstance[] netStackInstance;
}
