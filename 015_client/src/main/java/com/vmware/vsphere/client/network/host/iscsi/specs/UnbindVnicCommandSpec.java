package com.vmware.vsphere.client.network.host.iscsi.specs;

import com.vmware.vsphere.client.common.compositecommand.BaseCommandSpec;

/**
 * Unbind a VMKNic from an iSCSI HBA
 */
public class UnbindVnicCommandSpec extends BaseCommandSpec {

   private static final long serialVersionUID = 1L;

   public String iscsiHbaName;
   public String vnicDevice;
   /**
    * A primitive boolean, so it is false unless set; true requests forced removal of the binding
    * between the named HBA and virtual NIC.
    */
   public boolean forceRemoval;
}
