/*
 * Query binding on a VMware distributed switch. It reads the switch's default port configuration,
 * its IPFIX capability, its supported teaming modes, its uplink port names and its LACP group
 * configurations.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.create.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;

@QueryBinding("VmwareDistributedVirtualSwitch")
public class CreateDvPortgroupPolicyData {
   @Property("VmwareDistributedVirtualSwitch/config/defaultPortConfig")
   public VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy defaultPortConfig;

   @Property("VmwareDistributedVirtualSwitch/capability/featuresSupported/ipfixCapability")
   public VmwareDistributedVirtualSwitch.IpfixFeatureCapability ipfixCapability;

   /**
    * This reads the nicTeamingPolicy capability directly as an array of mode names, so the whole
    * feature capability object does not have to be unpacked.
    */
   @Property("VmwareDistributedVirtualSwitch/capability/featuresSupported/nicTeamingPolicy")
   public String[] loadBalancingModes;

   @Property("VmwareDistributedVirtualSwitch/config/uplinkPortPolicy/uplinkPortName")
   public String[] uplinkPortNames;

   @Property("VmwareDistributedVirtualSwitch/config/lacpGroupConfig")
   public VmwareDistributedVirtualSwitch.LacpGroupConfig[] lacpGroupConfigs;
}
