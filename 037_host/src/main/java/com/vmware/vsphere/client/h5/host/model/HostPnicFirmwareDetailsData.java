/*
 * Loads a host's physical NIC array and PCI device array in one query; the class has no logic of
 * its own.
 */
package com.vmware.vsphere.client.h5.host.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.host.PciDevice;
import com.vmware.vim.binding.vim.host.PhysicalNic;

@QueryBinding("HostSystem")
public class HostPnicFirmwareDetailsData extends IdentifiableQueryBinding {

   @Property("HostSystem/config/network/pnic")
   public PhysicalNic[] pnics;

   @Property("HostSystem/hardware/pciDevice")
   public PciDevice[] pciDevices;

}
