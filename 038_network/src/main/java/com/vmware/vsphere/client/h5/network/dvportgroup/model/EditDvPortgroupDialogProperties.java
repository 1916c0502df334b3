/*
 * Mutable holder of the values the portgroup edit dialog works with. The values cover general
 * settings, resource pool support, VLAN and PVLAN, security, teaming and failover, traffic
 * shaping, port blocking, IPFIX and per-port properties. It carries no query annotations, so its
 * fields are set and read directly.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.model;

import com.vmware.vim.binding.vim.NumericRange;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vsphere.client.dvpg.api.DvPortgroupPortProperties;
import com.vmware.vsphere.client.h5.network.dvportgroup.common.model.DvpgFailoverPolicyModel;
import com.vmware.vsphere.client.h5.network.dvportgroup.common.model.DvpgResourceAllocationPolicyModel;
import com.vmware.vsphere.client.h5.network.dvportgroup.common.model.DvpgTrafficShapingPolicyModel;

import java.util.List;

public class EditDvPortgroupDialogProperties {
   public String name;
   public String description;
   public String configVersion;

   /**
    * When left unset, primitive booleans default to false and boxed Integers stay null.
    */
   public String type;
   public boolean autoExpand;
   public Integer numPorts;
   public Integer maxNumPorts;
   public boolean isUplink;

   public boolean isVmVnicResourcePoolSupported;
   public boolean isNetworkResourcePoolSupported;
   public String networkResourcePoolKey;
   public List<DvpgResourceAllocationPolicyModel.NetworkResourcePool> networkResourcePools;

   public boolean showDynamicPortBindingWarning;

   /**
    * VLAN settings are held in several forms: a single ID, trunk ranges as text and as a
    * NumericRange array, and a PVLAN ID, alongside vlanType.
    */
   public Integer vlanId;
   public String vlanTrunkRanges;
   public NumericRange[] vlanTrunkNumericRanges;

   public VmwareDistributedVirtualSwitch.PvlanMapEntry[] pvlanConfig;
   public Integer pvlanId;
   public String vlanType;

   public boolean allowPromiscuous;
   public boolean forgedTransmits;
   public boolean macChanges;
   public String[] loadBalancingModes;
   public String loadBalancing;
   public boolean beaconProbing;
   public boolean notifySwitches;
   public boolean rollingOrder;

   public DvpgFailoverPolicyModel.FailoverOrder failoverOrder;

   /**
    * Separate shaping policies for inbound and outbound traffic, both of the same model type.
    */
   public DvpgTrafficShapingPolicyModel.TrafficShapingPolicy inShapingPolicy;
   public DvpgTrafficShapingPolicyModel.TrafficShapingPolicy outShapingPolicy;

   public boolean arePortsBlocked;

   public boolean ipfixSupported;
   public boolean ipfixEnabled;

   public DvPortgroupPortProperties dvPortgroupPortProperties;
}
