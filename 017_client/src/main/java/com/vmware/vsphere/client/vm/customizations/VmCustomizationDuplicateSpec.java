package com.vmware.vsphere.client.vm.customizations;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

/**
 * Contains the information needed to duplicate a resource customization specification.
 */
@Dto
public class VmCustomizationDuplicateSpec {

   /**
    * Name of the customization specification which will get duplicated.
    */
   public String sourceSpecName;
   /**
    * Managed object ref to the customization specification manager in which the source
    * specification resides.
    */
   public ManagedObjectReference sourceSpecManagerRef;
   /**
    * Name which will apply to the duplicated specification
    */
   public String newSpecName;
   /**
    * Optional description of the new specification
    */
   public String newSpecDesc;

   /**
    * The target vCenter on which the duplicated specification will end up on.
    */
   public String targetVcGuid;
}
