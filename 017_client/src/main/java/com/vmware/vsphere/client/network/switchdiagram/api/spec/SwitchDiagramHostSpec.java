/*
 * Holds what a diagram needs about one host: its reference and name, NetworkInfo, DVS config
 * target, SR-IOV and PCI device arrays, product info and virtual NIC manager info.
 */
package com.vmware.vsphere.client.network.switchdiagram.api.spec;

import com.vmware.vim.binding.vim.AboutInfo;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualSwitchManager;
import com.vmware.vim.binding.vim.host.NetworkInfo;
import com.vmware.vim.binding.vim.host.PciDevice;
import com.vmware.vim.binding.vim.host.SriovInfo;
import com.vmware.vim.binding.vim.host.VirtualNicManagerInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class SwitchDiagramHostSpec {
   public ManagedObjectReference provider;

   public String name;
   public NetworkInfo network;
   public DistributedVirtualSwitchManager.DvsConfigTarget dvsConfigTarget;
   public SriovInfo[] sriov;
   public PciDevice[] pciDevice;
   public AboutInfo product;
   public VirtualNicManagerInfo vnicManagerInfo;
   /**
    * supportsVlan and ipV6Supported are boxed Booleans, so null is possible besides true and
    * false.
    */
   public Boolean supportsVlan;
   public Boolean ipV6Supported;
}
