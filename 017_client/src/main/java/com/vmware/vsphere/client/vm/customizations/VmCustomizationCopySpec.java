package com.vmware.vsphere.client.vm.customizations;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

/**
 * The source is named only; no source manager reference is carried.
 */
@Dto
public class VmCustomizationCopySpec {
   /**
    * Name of source customization specification
    */
   public String specName;
   /**
    * Managed object ref to the target customization specification manager
    */
   public ManagedObjectReference customizationSpecManager;
}
