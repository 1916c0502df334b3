package com.vmware.vsphere.client.security;

import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;

/**
 * Checks whether the vCenter instances are compatible with the current
 * application.
 * 
 * @see {@link VcCompatibilityChecker} for simple implementation based on any
 *      ExtensionService.
 */
public interface CompatibilityChecker {
   /**
    * Called to verify if the vCenters in the link mode group are compatible
    * with each other and with the server and client code.
    *
    * @param linkedVcGroup - Group of vCenter servers.
    * @throws MethodFault - if the group is not valid.
    */
   public void verify(LinkedVcGroup linkedVcGroup) throws MethodFault;
}
