package com.vmware.vsphere.client.h5.network.dvs.addhost.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.host.HostProxySwitch;
import com.vmware.vim.binding.vim.host.OpaqueSwitch;
import com.vmware.vim.binding.vim.host.PhysicalNic;
import com.vmware.vim.binding.vim.host.VirtualSwitch;

/**
 * Query binding a host system with all possible NICs
 * Modelled only with those properties required for physical nic allocation
 */
@QueryBinding("HostSystem")
public class DvsHostPnicModel extends DvsHostNicModel {

   /**
    * Physical NICs of the host. The standard, proxy and opaque switch arrays below cover every
    * switch type that a pnic may already be attached to.
    */
   @Property("HostSystem/config/network/pnic")
   public PhysicalNic[] pnics;

   @Property("HostSystem/config/network/vswitch")
   public VirtualSwitch[] vswitches;

   @Property("HostSystem/config/network/proxySwitch")
   public HostProxySwitch[] proxySwitches;

   @Property("HostSystem/config/network/opaqueSwitch")
   public OpaqueSwitch[] opaqueSwitches;
}
