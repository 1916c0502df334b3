/*
 * Maps a host query to its network configuration: standard, proxy and opaque switches, physical
 * NICs and the network system reference. HostData reads the standard and proxy switches, physical
 * NICs and network system from this model to build its NIC-to-switch lookup.
 */
package com.vmware.vsphere.client.h5.network.dvs.addhost.spec;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.host.HostProxySwitch;
import com.vmware.vim.binding.vim.host.OpaqueSwitch;
import com.vmware.vim.binding.vim.host.PhysicalNic;
import com.vmware.vim.binding.vim.host.VirtualSwitch;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

@QueryBinding(value = "HostSystem")
public class HostNetworkModel extends IdentifiableQueryBinding {

   @Property("HostSystem/config/network/vswitch")
   public VirtualSwitch[] vswitch;

   @Property("HostSystem/config/network/proxySwitch")
   public HostProxySwitch[] proxySwitch;

   @Property("HostSystem/config/network/opaqueSwitch")
   public OpaqueSwitch[] opaqueSwitch;

   @Property("HostSystem/config/network/pnic")
   public PhysicalNic[] pnic;

   /**
    * HostData keeps this reference as given and hands it back through getNetworkSystem.
    */
   @Property("HostSystem/configManager/networkSystem")
   public ManagedObjectReference networkSystem;

}
