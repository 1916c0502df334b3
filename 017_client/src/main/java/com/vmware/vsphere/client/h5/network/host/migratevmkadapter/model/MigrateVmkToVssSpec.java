/*
 * Describes moving a VMkernel adapter to a standard switch: target switch and network, a network
 * to remove, and a VLAN ID.
 */
package com.vmware.vsphere.client.h5.network.host.migratevmkadapter.model;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class MigrateVmkToVssSpec {
   public String vmkDevice;
   public String strandardSwitchName;
   public String networkName;
   public String networkToRemoveName;
   public int vlanId;
}
