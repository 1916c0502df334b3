/*
 * Request for a VM tools installer action, giving the operation to perform and optional upgrade
 * options as a string.
 */
package com.vmware.vsphere.client.vm.tools;

import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vise.core.model.annotation.optional;

@Dto
public class VmToolsInstallerSpec {

   public OperationType operation;

   @optional
   public String upgradeOptions;

   @Dto
   public static enum OperationType {
      mountInstaller,
      unmountInstaller,
      upgradeTools
   }
}
