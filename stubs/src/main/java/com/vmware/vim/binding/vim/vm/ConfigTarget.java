// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroupInfo;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualSwitchInfo;
import com.vmware.vim.binding.vmodl.DynamicData;

/**
 * Lacks the public class's host-limit fields, such as numCpus and maxMemMB.
 */
public class ConfigTarget extends DynamicData {
   public DatastoreInfo[] datastore;
   public NetworkInfo[] network;
   public DistributedVirtualPortgroupInfo[] distributedVirtualPortgroup;
   public DistributedVirtualSwitchInfo[] distributedVirtualSwitch;
   public OpaqueNetworkInfo[] opaqueNetwork;
   public LegacyNetworkSwitchInfo[] legacyNetworkInfo;
   public SriovInfo[] sriov;
   public PciPassthroughInfo[] pciPassthrough;
   public CdromInfo[] cdRom;
   public FloppyInfo[] floppy;
}
