/*
 * Carries the single customization spec name that is to be validated.
 */
package com.vmware.vsphere.client.vm.customizations;

public class VmCustomizationNameValidationSpec {
   public String specName;
}
