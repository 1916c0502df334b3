package com.vmware.vsphere.client.network.host.iscsi.specs;

import com.vmware.vsphere.client.common.compositecommand.api.spec.BaseCommandSpec;

/**
 * Spec class for unbinding a VNIC.
 */
public class UnbindVnicCommandSpec extends BaseCommandSpec {
   /**
    * HBA name.
    */
   public String iscsiHbaName;
   /**
    * VNIC device.
    */
   public String vnicDevice;
   /**
    * Whether the VNIC removal from the iSCSI adapter is forced.
    */
   public boolean forceRemoval;
}
