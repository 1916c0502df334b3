/*
 * Lists guest OS descriptors and the index of the default entry within that array.
 */
package com.vmware.vsphere.client.h5.vm.data;

public class VmConfigOptionSpec {
   public GuestOsDescriptorData[] guestOSDescriptor;
   public int guestOSDefaultIndex;
}
