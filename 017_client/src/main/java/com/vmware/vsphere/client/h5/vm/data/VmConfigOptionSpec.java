/*
 * Guest OS descriptor list with the index of its default entry.
 */
package com.vmware.vsphere.client.h5.vm.data;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class VmConfigOptionSpec {
   public GuestOsDescriptorData[] guestOSDescriptor;
   public int guestOSDefaultIndex;
}
