/*
 * Carries the target hardware version that VmHwVersionManager.apply upgrades a VM to; @updates
 * ties it to the VM's config.version property.
 */
package com.vmware.vsphere.client.vm.version;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;
import com.vmware.vise.core.model.optional;
import com.vmware.vise.core.model.updates;

/**
 * Filter spec which maintains VM hardware version.
 */
@updates(
         type = "VirtualMachine",
         property = "config.version")
@data
public class VmHwVersionSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   /**
    * When left null, it is passed as is to upgradeVirtualHardware.
    */
   @optional
   public String version;
}
