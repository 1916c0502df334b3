/*
 * Bundles the host data an OvsDiagramBuilderFactory receives: host value, physical and virtual
 * NICs, opaque network info and OpaqueNetworkSpec entries.
 */
package com.vmware.vsphere.client.network.switchdiagram.api.spec;

import com.vmware.vim.binding.vim.host.OpaqueNetworkInfo;
import com.vmware.vim.binding.vim.host.PhysicalNic;
import com.vmware.vim.binding.vim.host.VirtualNic;

public class OvsDiagramSpec {
   public String hostValue;
   public PhysicalNic[] pnics;
   public VirtualNic[] vnics;
   public OpaqueNetworkInfo[] opaqueNetworks;
   public OpaqueNetworkSpec[] opaqueNetworkSpecs;
}
