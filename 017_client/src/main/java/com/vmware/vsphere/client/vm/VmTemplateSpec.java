package com.vmware.vsphere.client.vm;

/**
 * Parameters for VM to template conversion path.
 */
public class VmTemplateSpec {
}
