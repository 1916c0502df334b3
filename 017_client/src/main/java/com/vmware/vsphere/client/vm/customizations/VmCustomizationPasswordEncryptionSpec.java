/*
 * Two independent flags choose whether admin and domain passwords get encrypted.
 */
package com.vmware.vsphere.client.vm.customizations;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class VmCustomizationPasswordEncryptionSpec {
   public boolean encryptAdminPassword;
   public boolean encryptDomainPassword;
}
