/*
 * Sends OVF property parameters with the common context for validation.
 */
package com.vmware.vsphere.client.provisioning.spec;

import com.vmware.vcenter.ovf.PropertyParams;

public class PropertiesValidationSpec {
   public Object[] commonContext;
   public PropertyParams dataToValidate;
}
