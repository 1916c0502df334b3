/*
 * Holds the inputs for a virtual machine compatibility check. The target, destination folder,
 * provisioning type and VM name are always present. The resource pool, datastore and per-disk
 * relocate locators are marked @optional and may be absent.
 */
package com.vmware.vsphere.client.vm.util;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.vm.RelocateSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;
import com.vmware.vise.core.model.optional;
import com.vmware.vsphere.client.vm.VmProvisioningType;

@data
public class CompatibilityCheck extends DataObjectImpl {

   public ManagedObjectReference targetRef;
   public ManagedObjectReference folderRef;
   public VmProvisioningType vmProvisioningType;
   public String vmName;
   public @optional ManagedObjectReference resPoolRef;
   public @optional ManagedObjectReference datastoreRef;
   public @optional RelocateSpec.DiskLocator[] disks;
}
