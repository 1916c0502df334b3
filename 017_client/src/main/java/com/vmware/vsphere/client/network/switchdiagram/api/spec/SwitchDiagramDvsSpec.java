/*
 * Collects the distributed switch data a diagram is built from: config, capability and product
 * info, host members, uplink and regular portgroups, hosts and VMs as spec arrays, plus separate
 * totals.
 */
package com.vmware.vsphere.client.network.switchdiagram.api.spec;

import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.dvs.HostMember;
import com.vmware.vim.binding.vim.dvs.ProductSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class SwitchDiagramDvsSpec {
   public String lacpApiVersion;
   public int networkResourceManagementVersion;

   public DistributedVirtualSwitch.ConfigInfo config;
   public DistributedVirtualSwitch.Capability capability;
   public ProductSpec productInfo;

   public ManagedObjectReference provider;
   public HostMember[] hostMembers;

   public SwitchDiagramPortgroupSpec[] uplinkPortgroups;
   public SwitchDiagramPortgroupSpec[] portgroups;
   public SwitchDiagramHostSpec[] hosts;
   public SwitchDiagramVmSpec[] vms;

   /**
    * These totals are plain ints, not derived from the array lengths, so whoever fills the arrays
    * must set them as well; each defaults to zero.
    */
   public int totalNumberOfVms;
   public int totalNumberOfHosts;
   public int totalNumberOfPortgroups;
   public int standaloneVmsCount;
}
