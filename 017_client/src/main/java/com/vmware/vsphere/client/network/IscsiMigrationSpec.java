package com.vmware.vsphere.client.network;

/**
 * The parameter object passed to migrate iSCSI virtual NICs
 */
public class IscsiMigrationSpec {
   /**
    * Each array is a separate list of device names; nothing here links entries by index.
    */
   public String[] vnicDevices;
   public String[] vnicDevicesToRemove;
   public String[] pnicDevices;
   public String[] unchangedPnicDevices;
}
