package com.vmware.vsphere.client.network.host.iscsi.specs;

import com.vmware.vsphere.client.common.compositecommand.BaseCommandSpec;

/**
 * Bind a VMKNic to an iSCSI HBA
 */
public class BindVnicCommandSpec extends BaseCommandSpec {

   private static final long serialVersionUID = 1L;

   /**
    * Names the iSCSI HBA and the vnic device to bind to it.
    */
   public String iscsiHbaName;
   public String vnicDevice;
}
