package com.vmware.vsphere.client.network.host.iscsi.info;

/**
 * iSCSI migration status for vmknic.
 */
public class VnicIscsiStatusInfo {
   // Device name of the vmknic
   public String vnicDevice;

   // True if the vnic pnic pair is a dependency for iSCSI adapter port binding,
   // false otherwise
   public boolean isIscsiPortBound;

   // Device name of the pnic
   public String pnicDevice;
}
