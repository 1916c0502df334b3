package com.vmware.vsphere.client.network;

/**
 * Data for migrating a host virtual NIC.
 */
public class VssVirtualNicMigrateSpec {
   public String nicName;
   public boolean isServiceConsoleNic;
   public String switchName;
   public String portGroupToAdd;
   public String portGroupToRemove;
   /**
    * Primitive int, so a VLAN id left unset reads as 0.
    */
   public int vlanId;
}
