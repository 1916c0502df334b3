/*
 * Bundles the host data a VssDiagramBuilderFactory receives: host value, SR-IOV info, physical and
 * virtual NICs, port groups and StandardNetworkSpec entries.
 */
package com.vmware.vsphere.client.network.switchdiagram.api.spec;

import com.vmware.vim.binding.vim.host.PhysicalNic;
import com.vmware.vim.binding.vim.host.PortGroup;
import com.vmware.vim.binding.vim.host.SriovInfo;
import com.vmware.vim.binding.vim.host.VirtualNic;

public class VssDiagramSpec {
   public String hostValue;
   public SriovInfo[] sriovInfos;
   public PhysicalNic[] pnics;
   public VirtualNic[] vnics;
   public PortGroup[] portGroups;
   public StandardNetworkSpec[] stdNetworkSpecs;
}
