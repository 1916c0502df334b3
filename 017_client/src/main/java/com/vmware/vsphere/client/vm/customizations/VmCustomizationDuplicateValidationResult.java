/*
 * Reports three validation outcomes as primitive booleans, each false unless explicitly set.
 */
package com.vmware.vsphere.client.vm.customizations;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class VmCustomizationDuplicateValidationResult {
   public boolean hasVcPrivileges;
   public boolean keyValidationSucceeded;
   public boolean autoLogonValidationSucceeded;
}
