/*
 * Gathers, in one HostSystem query, what describes a host's standard and opaque networking:
 * switches, port groups, opaque networks and switches, virtual and physical NICs, PCI passthrough
 * info and two network spec arrays.
 */
package com.vmware.vsphere.client.h5.network.mvc.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.host.OpaqueNetworkInfo;
import com.vmware.vim.binding.vim.host.OpaqueSwitch;
import com.vmware.vim.binding.vim.host.PciPassthruInfo;
import com.vmware.vim.binding.vim.host.PhysicalNic;
import com.vmware.vim.binding.vim.host.PortGroup;
import com.vmware.vim.binding.vim.host.VirtualNic;
import com.vmware.vim.binding.vim.host.VirtualSwitch;
import com.vmware.vsphere.client.network.switchdiagram.api.spec.OpaqueNetworkSpec;
import com.vmware.vsphere.client.network.switchdiagram.api.spec.StandardNetworkSpec;

/**
 * Unlike the identifiable bindings elsewhere here, this class extends no base class, so it holds
 * only the bound arrays below.
 */
@QueryBinding("HostSystem")
public class VswitchDiagramQueryBinding {

   @Property("HostSystem/config/network/vswitch")
   public VirtualSwitch[] vswitch;

   @Property("HostSystem/config/network/portgroup")
   public PortGroup[] portgroup;

   @Property("HostSystem/config.network.opaqueNetwork")
   public OpaqueNetworkInfo[] opaqueNetworks;

   @Property("HostSystem/config.network.opaqueSwitch")
   public OpaqueSwitch[] opaqueSwitches;

   @Property("HostSystem/config/network/vnic")
   public VirtualNic[] vnic;

   @Property("HostSystem/config/network/pnic")
   public PhysicalNic[] pnic;

   /**
    * PCI passthrough info sits beside the physical NICs, so both can be read from the same result.
    */
   @Property("HostSystem/config/pciPassthruInfo")
   public PciPassthruInfo[] pciPassthruInfo;

   @Property("HostSystem/standardNetworkSpec")
   public StandardNetworkSpec[] stdNetworkSpec;

   @Property("HostSystem/opaqueNetworkSpec")
   public OpaqueNetworkSpec[] opaqueNetworkSpec;
}
