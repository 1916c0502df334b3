/*
 * Bundles a distributed switch's configuration, capability and product data with arrays of its
 * uplink port groups, port groups, hosts and virtual machines, for use in the switch diagram.
 */
package com.vmware.vsphere.client.dvs.specs.switchdiagram;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.dvs.ProductSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

@data
public class SwitchDiagramDvsSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   public ManagedObjectReference provider;
   public DistributedVirtualSwitch.ConfigInfo config;
   public DistributedVirtualSwitch.Capability capability;
   public ProductSpec productInfo;
   /**
    * Uplink port groups are kept in their own array, apart from the other port groups below.
    */
   public SwitchDiagramPortgroupSpec[] uplinkPortgroups;
   public SwitchDiagramPortgroupSpec[] portgroups;
   public SwitchDiagramHostSpec[] hosts;
   public SwitchDiagramVmSpec[] vms;
   /**
    * These totals are stored on their own, and nothing here keeps them equal to the lengths of the
    * arrays above.
    */
   public int totalNumberOfPortgroups;
   public int totalNumberOfHosts;
   public int totalNumberOfVms;
   public int networkResourceManagementVersion;
   public String lacpApiVersion;

   // Does not reflect real amount of standalone VMs, but amount of uplinks.
   public int standaloneVmsCount;
}
