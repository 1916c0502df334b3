/*
 * Carries one host's data for the switch diagram: its reference and name, network info, PCI
 * devices, virtual NIC manager info, the DVS config target, product info and SR-IOV info.
 */
package com.vmware.vsphere.client.dvs.specs.switchdiagram;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.AboutInfo;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualSwitchManager;
import com.vmware.vim.binding.vim.host.NetworkInfo;
import com.vmware.vim.binding.vim.host.PciDevice;
import com.vmware.vim.binding.vim.host.SriovInfo;
import com.vmware.vim.binding.vim.host.VirtualNicManagerInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

@data
public class SwitchDiagramHostSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   public ManagedObjectReference provider;
   public String name;
   public NetworkInfo network;
   /**
    * This is a boxed Boolean, as is supportsVlan, so it can be null as well as true or false.
    */
   public Boolean ipV6Supported;
   public PciDevice[] pciDevice;
   public VirtualNicManagerInfo vnicManagerInfo;
   public DistributedVirtualSwitchManager.DvsConfigTarget dvsConfigTarget;
   public AboutInfo product;
   public Boolean supportsVlan;
   public SriovInfo[] sriov;
}
