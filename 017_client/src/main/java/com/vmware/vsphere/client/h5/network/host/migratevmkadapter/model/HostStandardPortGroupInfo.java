/*
 * Holds a network label, a list of VLAN IDs and the source port group's VLAN ID.
 */
package com.vmware.vsphere.client.h5.network.host.migratevmkadapter.model;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class HostStandardPortGroupInfo {
   public String networkLabel;
   public int [] vlanIds;
   public int sourcePortGroupVlanId;
}
