package com.vmware.vsphere.client.vm.customizations;

import com.vmware.vise.core.model.annotation.Dto;

/**
 * Contains the information needed to remove a resource customization specification.
 */
@Dto
public class VmCustomizationRemovalSpec {

   /**
    * Customization specification name.
    */
   public String specName;
}
