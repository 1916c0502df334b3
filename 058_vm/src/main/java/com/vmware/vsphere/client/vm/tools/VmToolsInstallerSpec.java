/*
 * Request naming which VMware Tools action VmToolsManager.apply should run on a virtual machine;
 * its @updates annotation ties it to the VM's runtime.toolsInstallerMounted property.
 */
package com.vmware.vsphere.client.vm.tools;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;
import com.vmware.vise.core.model.optional;
import com.vmware.vise.core.model.updates;

/**
 * Filter spec which mantains the VM tools status.
 */
@updates(
   type = "VirtualMachine",
   property = "runtime.toolsInstallerMounted"
)
@data
public class VmToolsInstallerSpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   /**
    * Supported VM Tools operations.
    */
   public enum OperationType {
      mountInstaller, unmountInstaller, upgradeTools
   }

   public OperationType operation;

   /**
    * Read only by the upgradeTools path, which passes it straight to the VM call.
    */
   @optional
   public String upgradeOptions;
}
