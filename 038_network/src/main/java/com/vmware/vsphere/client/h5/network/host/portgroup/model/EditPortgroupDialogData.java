/*
 * Edit port group dialog payload: the inherited network policy data plus the port group's new and
 * old names, its switch, its VLAN id, host VLAN ids and VM count.
 */
package com.vmware.vsphere.client.h5.network.host.portgroup.model;

import com.vmware.vsphere.client.h5.network.model.NetworkPolicyData;

public class EditPortgroupDialogData extends NetworkPolicyData {
   public static class Properties {
      public String portgroupName;
      public String oldPortgroupName;
      public String vswitchName;
      public int portgroupVlanId;
      public int[] hostVlanIds;
      public int vmCount;
   }

   public Properties properties;
}
