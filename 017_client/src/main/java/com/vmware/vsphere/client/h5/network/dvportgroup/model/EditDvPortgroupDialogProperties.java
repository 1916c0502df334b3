package com.vmware.vsphere.client.h5.network.dvportgroup.model;

import com.vmware.vim.binding.vim.NumericRange;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.dvpg.api.DvPortgroupPortProperties;
import com.vmware.vsphere.client.h5.network.dvportgroup.common.model.DvpgFailoverPolicyModel;
import com.vmware.vsphere.client.h5.network.dvportgroup.common.model.DvpgResourceAllocationPolicyModel;
import com.vmware.vsphere.client.h5.network.dvportgroup.common.model.DvpgTrafficShapingPolicyModel;

import java.util.List;

/**
 * Data object for the edit dialog, filled from the query bindings above.
 */
@Dto
public class EditDvPortgroupDialogProperties {

   public String name;

   public String description;

   public String configVersion;

   public String type;

   /**
    * Primitive, unlike the boxed query value, so it defaults to false when unset.
    */
   public boolean autoExpand;

   public Integer numPorts;

   /**
    * Upper bound for numPorts, kept next to the current count.
    */
   public Integer maxNumPorts;

   public boolean isUplink;

   // ----------------------------------------------
   // Support for Networking I/O Control
   // ----------------------------------------------

   // Flag that indicates if the DVS supports the VM Vnic Resource Pools
   public boolean isVmVnicResourcePoolSupported;

   // Flag that indicates if the DVS supports custom user defined Network Resource Pools
   public boolean isNetworkResourcePoolSupported;

   /**
    * The key of a vSphere Distributed Switch network resource pool defined for the VM Vnic
    */
   public String networkResourcePoolKey;

   public List<DvpgResourceAllocationPolicyModel.NetworkResourcePool> networkResourcePools;

   // ----------------------------------------------
   // Support for Vlan Trunking
   // ----------------------------------------------

   public boolean showDynamicPortBindingWarning;

   /**
    * Single VLAN id, used alongside trunk ranges given as text and as numeric ranges.
    */
   public Integer vlanId;

   public String vlanTrunkRanges;

   public NumericRange[] vlanTrunkNumericRanges;

   // ----------------------------------------------
   // Support for Private VLANs
   // ----------------------------------------------

   /**
    * List of PVLAN pairs defined on the switch
    */
   public VmwareDistributedVirtualSwitch.PvlanMapEntry[] pvlanConfig;

   /**
    * The PVLAN Id
    */
   public Integer pvlanId;

   /**
    * The VLAN Type
    */
   public String vlanType;

   // ----------------------------------------------
   // Security and MAC learning policies
   // ----------------------------------------------

   /**
    * Permitted promiscuous mode for the port.
    */
   public boolean allowPromiscuous;

   /**
    * Permitted forged transmits for the port.
    */
   public boolean forgedTransmits;

   /**
    * Permitted source MAC addresses which are not identical to the configured
    * MAC address for outgoing traffic.
    */
   public boolean macChanges;

   /**
    * Boolean value that indicates whether MAC learning is enabled or not.
    */
   public boolean macLearningEnabled;

   /**
    * Boolean that indicates whether unicast flooding is allowed.
    */
   public Boolean allowUnicastFlooding;

   /**
    * The maximum allowed number of learned MAC addresses
    */
   public Integer limit;

   /**
    * Policy name for learned MAC addresses, paired with limit above.
    */
   public String limitPolicy;

   /**
    * The setting on whether the VDS supports MAC learning.
    */
   public Boolean macLearningSupported;

   /**
    * Load balancing modes supported by the switch; loadBalancing holds the selected one.
    */
   public String[] loadBalancingModes;
   /**
    * virtual Switch load balancing algorithm
    */
   public String loadBalancing;

   /**
    * Flag to enable beacon probing
    */
   public boolean beaconProbing;

   /**
    * Flag to enable notify switches.
    */
   public boolean notifySwitches;

   /**
    * Flag to enable rolling order.
    */
   public boolean rollingOrder;

   /**
    * List of available uplinks and their current failover order
    */
   public DvpgFailoverPolicyModel.FailoverOrder failoverOrder;

   /**
    * InShapingPolicy traffic shaping policy
    */
   public DvpgTrafficShapingPolicyModel.TrafficShapingPolicy inShapingPolicy;

   /**
    * OutShapingPolicy traffic shaping policy
    */
   public DvpgTrafficShapingPolicyModel.TrafficShapingPolicy outShapingPolicy;

   /**
    * Whether the portgroup's ports are blocked.
    */
   public boolean arePortsBlocked;

   /**
    * Whether the switch supports IPFIX; ipfixEnabled is the portgroup setting.
    */
   public boolean ipfixSupported;

   public boolean ipfixEnabled;

   // ----------------------------------------------
   // Support for Network Offloads
   // ----------------------------------------------

   public boolean isDvsNetworkOffloadEnabled;

   // ----------------------------------------------
   // Other
   // ----------------------------------------------

   public DvPortgroupPortProperties dvPortgroupPortProperties;
}
