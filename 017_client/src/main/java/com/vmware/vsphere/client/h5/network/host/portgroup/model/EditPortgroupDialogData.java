/*
 * Extends the shared network policy data with a nested properties object: port group name and
 * previous name, VLAN ID, vswitch name, VM count and host VLAN IDs.
 */
package com.vmware.vsphere.client.h5.network.host.portgroup.model;

import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.h5.network.model.NetworkPolicyData;

@Dto
public class EditPortgroupDialogData extends NetworkPolicyData {

   public Properties properties;

   @Dto
   public static class Properties {
      public String portgroupName;
      public int portgroupVlanId;
      public String oldPortgroupName;
      public String vswitchName;
      public int vmCount;
      public int[] hostVlanIds;
   }
}
