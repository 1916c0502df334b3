package com.vmware.vsphere.client.network.host.iscsi.specs;

/**
 * Spec class for parameters to a iSCSI portBinding API.
 */
public class IscsiPortBindingParams {
   // iSCSI HBA name
   public String iscsiHbaName;

   // Vmknic device
   public String vnicDevice;

   // Whether the removal is forced
   public boolean forceRemoval;
}
