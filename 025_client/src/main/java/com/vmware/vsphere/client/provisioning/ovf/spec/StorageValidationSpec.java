package com.vmware.vsphere.client.provisioning.ovf.spec;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.vmware.vcenter.ovf.DatastoreDiskGroup;

import java.util.List;

/**
 * The storage the user chose for the disk groups of an OVF package, and the wizard's context.
 */
public class StorageValidationSpec {
   @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "_type")
   public List<Object> commonContext;

   public List<DatastoreDiskGroup> diskGroups;
}
