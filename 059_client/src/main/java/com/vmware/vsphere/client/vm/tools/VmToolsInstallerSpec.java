/*
 * Carries a request to mount or unmount the VMware Tools installer on a virtual machine, or to
 * upgrade Tools, with optional upgrade options. The @updates annotation ties it to the
 * VirtualMachine property runtime.toolsInstallerMounted.
 */
package com.vmware.vsphere.client.vm.tools;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vise.core.model.data;
import com.vmware.vise.core.model.optional;
import com.vmware.vise.core.model.updates;

/**
 * Data object describing a VMware Tools installer operation on a virtual machine.
 */
@data
@Dto
@updates(type = "VirtualMachine", property = "runtime.toolsInstallerMounted")
public class VmToolsInstallerSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   public OperationType operation;

   @optional
   public String upgradeOptions;

   @Dto
   public enum OperationType {
      mountInstaller, unmountInstaller, upgradeTools
   }
}
