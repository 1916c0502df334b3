/*
 * Describes a VM compatibility check by target, folder, provisioning type and VM name, plus
 * optional resource pool, datastore, disk locators and cloud credentials.
 */
package com.vmware.vsphere.client.vm;

import com.vmware.vim.binding.vim.vm.RelocateSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vise.core.model.annotation.optional;
import com.vmware.vsphere.client.vm.cloudpatch.CloudCredentials;

/**
 * VM compatibility check specification.
 */

@Dto
public class CompatibilityCheck {

   public ManagedObjectReference targetRef;
   public ManagedObjectReference folderRef;
   /**
    * One of the VmProvisioningType values, such as cloneVmToVm or convertTemplateToVm.
    */
   public VmProvisioningType vmProvisioningType;
   public String vmName;

   /* Optional props: */

   public @optional ManagedObjectReference resPoolRef;
   public @optional ManagedObjectReference datastoreRef;
   /**
    * Per-disk placement entries from RelocateSpec, which may be left null.
    */
   public @optional RelocateSpec.DiskLocator[] disks;
   public @optional CloudCredentials cloudCredentials;
}
