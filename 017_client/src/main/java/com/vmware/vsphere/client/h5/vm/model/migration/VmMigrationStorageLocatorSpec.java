/*
 * Request carrier naming a set of VMs and one resource, used to locate storage for their
 * migration.
 */
package com.vmware.vsphere.client.h5.vm.model.migration;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class VmMigrationStorageLocatorSpec {
   public ManagedObjectReference[] vms;
   public ManagedObjectReference resource;
}
