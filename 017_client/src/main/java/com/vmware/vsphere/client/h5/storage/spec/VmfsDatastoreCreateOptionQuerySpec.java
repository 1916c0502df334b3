package com.vmware.vsphere.client.h5.storage.spec;

import com.vmware.vise.core.model.annotation.Dto;

/**
 * Specification for querying the VMFS datastore create options of a host's device.
 */
@Dto
public class VmfsDatastoreCreateOptionQuerySpec {
   public String devicePath;
   public int vmfsMajorVersion;
}
