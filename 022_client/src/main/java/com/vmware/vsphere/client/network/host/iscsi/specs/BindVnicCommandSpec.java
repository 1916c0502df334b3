package com.vmware.vsphere.client.network.host.iscsi.specs;

import com.vmware.vsphere.client.common.compositecommand.api.spec.BaseCommandSpec;

/**
 * Spec class for binding a VNIC.
 */
public class BindVnicCommandSpec extends BaseCommandSpec {
   /**
    * HBA name.
    */
   public String iscsiHbaName;
   /**
    * VNIC device.
    */
   public String vnicDevice;
}
