package com.vmware.vsphere.client.networkselector;

/***
 * Utility class which contains the possible values of the vlan id field of the
 * distributed port group configuration
 *
 */
public final class NetworkSelectorVlanType {

   /**
    * These three strings are the only VLAN kind values this class defines for a port group.
    */
   public static final String PRIVATE_VLAN = "privateVlan";

   public static final String VLAN_TRUNK = "vlanTrunk";

   public static final String VLAN_ACCESS = "vlanAccess";
}
