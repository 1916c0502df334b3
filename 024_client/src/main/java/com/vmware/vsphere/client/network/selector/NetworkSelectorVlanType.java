package com.vmware.vsphere.client.network.selector;

/**
 * Helper class, which contains the supported VLAN types for distributed virtual portgroups.
 */
public final class NetworkSelectorVlanType {

   /**
    * PRIVATE VLAN
    */
   public static final String PRIVATE_VLAN = "privateVlan";

   /**
    * VLAN with multiple IDs
    */
   public static final String VLAN_TRUNK = "vlanTrunk";

   /**
    * VLAN with single ID
    */
   public static final String VLAN_ACCESS = "vlanAccess";

}
