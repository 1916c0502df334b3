/*
 * VLAN kinds chosen by getVlanType: NA when no spec exists, NONE for VLAN ID zero.
 */
package com.vmware.vsphere.client.h5.network.switchdiagram.model.internal;

public enum VlanType {
   PVLAN,
   VLAN,
   VLAN_TRUNKING,
   NONE,
   // None applicable
   NA;
}
