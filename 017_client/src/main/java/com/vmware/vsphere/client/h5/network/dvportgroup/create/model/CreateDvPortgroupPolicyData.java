/*
 * Binds the policy-related properties of a VmwareDistributedVirtualSwitch: IPFIX and MAC learning
 * capability, default port config, teaming modes, uplink port names and lacp group configs.
 * Because the query type is the vendor-specific switch, defaultPortConfig can be typed as
 * VmwarePortConfigPolicy here.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.create.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;

/**
 * {@link com.vmware.cis.data.model.Data} for
 * {@link com.vmware.cis.data.model.BaseObject} of type 'VmwareDistributedVirtualSwitch'
 */
@QueryBinding("VmwareDistributedVirtualSwitch")
public class CreateDvPortgroupPolicyData {
   /**
    * The path is split across lines only for length; the concatenation is a compile-time constant,
    * which annotation values require.
    */
   @Property("VmwareDistributedVirtualSwitch/capability/featuresSupported/" +
         "ipfixCapability")
   public VmwareDistributedVirtualSwitch.IpfixFeatureCapability ipfixCapability;

   /**
    * Boxed Boolean, so it can hold null where a primitive would read false.
    */
   @Property("VmwareDistributedVirtualSwitch/capability/featuresSupported/" +
         "macLearningSupported")
   public Boolean macLearningSupported;

   @Property("VmwareDistributedVirtualSwitch/config/defaultPortConfig")
   public VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy defaultPortConfig;

   /**
    * Same property path as loadBalancingModes in ManageDvPortgroupsPolicyData, but read through
    * the VmwareDistributedVirtualSwitch binding.
    */
   @Property("VmwareDistributedVirtualSwitch/capability/featuresSupported/nicTeamingPolicy")
   public String[] loadBalancingModes;

   @Property("VmwareDistributedVirtualSwitch/config/uplinkPortPolicy/uplinkPortName")
   public String[] uplinkPortNames;

   @Property("VmwareDistributedVirtualSwitch/config/lacpGroupConfig")
   public VmwareDistributedVirtualSwitch.LacpGroupConfig[] lacpGroupConfigs;
}
