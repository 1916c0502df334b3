package com.vmware.vsphere.client.network;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * Holds details of migrating a virtual NIC to a standard switch.
 */
@data
public class VssVirtualNicMigrateSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   public String nicName;
   public boolean isServiceConsoleNic;
   public String switchName;
   public String portGroupToAdd;
   public String portGroupToRemove;
   /**
    * vlanId is a primitive int and defaults to zero when not set; no sentinel marks it unset.
    */
   public int vlanId;
}
