/*
 * Declares a HostSystem query binding that reads physical NICs, RDMA devices, virtual switches,
 * the IPv6 flag, PCI devices, network hints and SR-IOV info. The port group details binding nests
 * this type, so any property added here is also fetched by that query.
 */
package com.vmware.vsphere.client.h5.network.host.pnic.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.host.PciDevice;
import com.vmware.vim.binding.vim.host.PhysicalNic;
import com.vmware.vim.binding.vim.host.RdmaDevice;
import com.vmware.vim.binding.vim.host.SriovInfo;
import com.vmware.vim.binding.vim.host.VirtualSwitch;

@QueryBinding("HostSystem")
public class HostPnicDetailsData extends IdentifiableQueryBinding {
   @Property("HostSystem/config/network/pnic")
   public PhysicalNic[] pnics;

   @Property("HostSystem/config/network/rdmaDevice")
   public RdmaDevice[] rdmaDevices;

   @Property("HostSystem/config/network/vswitch")
   public VirtualSwitch[] vSwitches;

   @Property("HostSystem/config/network/ipV6Enabled")
   public Boolean ipV6Enabled;

   @Property("HostSystem/hardware/pciDevice")
   public PciDevice[] pciDevices;

   @Property("HostSystem/pnic:networkHints")
   public PhysicalNic.NetworkHint[] networkHints;

   @Property("HostSystem/sriovInfo")
   public SriovInfo[] sriovInfo;

}
