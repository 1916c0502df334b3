package com.vmware.vsphere.client.h5.network.dvs.ports.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.dvs.NetworkResourcePool;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;

/**
 * Model of the switch to which this port belongs to.
 * Description of binded properties:
 * capability -> Switch capability
 * dvsName -> Switch name
 * pvlanConfig -> PVlan configurations
 * networkResourcePool -> Array of the network resource pools of the
 * switch
 * lacpGroupConfigs -> Array of Link aggregation control protocol groups
 * uplinkNames -> Array of the names of switch uplinks
 * loadBalancingModes -> Array of possible load balancing modes supported by the switch
 */

@QueryBinding("AnyDistributedVirtualSwitch")
public class DvsPortEditSwitchQueryBinding {
   @Property("AnyDistributedVirtualSwitch/capability")
   public DistributedVirtualSwitch.Capability dvsCapability;

   @Property("AnyDistributedVirtualSwitch/config/name")
   public String dvsName;

   /**
    * Array fields can hold null, so callers check before iterating.
    */
   @Property("AnyDistributedVirtualSwitch/config/pvlanConfig")
   public VmwareDistributedVirtualSwitch.PvlanMapEntry[] pvlanConfig;

   @Property("AnyDistributedVirtualSwitch/config/lacpGroupConfig")
   public VmwareDistributedVirtualSwitch.LacpGroupConfig[] lacpGroupConfigs;

   /**
    * Taken from the switch configuration, so the names are the same for every port on this switch.
    */
   @Property("AnyDistributedVirtualSwitch/config/uplinkPortPolicy/uplinkPortName")
   public String[] uplinkNames;

   /**
    * Read from the switch capability, so it lists the supported modes, not the one configured for
    * a port.
    */
   @Property("AnyDistributedVirtualSwitch/capability/featuresSupported/nicTeamingPolicy")
   public String[] loadBalancingModes;

   @Property("AnyDistributedVirtualSwitch/networkResourcePool")
   public NetworkResourcePool[] networkResourcePool;
}
