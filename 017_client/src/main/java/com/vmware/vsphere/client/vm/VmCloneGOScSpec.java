package com.vmware.vsphere.client.vm;

import com.vmware.vim.binding.vim.CustomizationSpecItem;
import com.vmware.vise.core.model.annotation.Dto;

/**
 * Used as parameter in clone related extension points.
 */

@Dto
public class VmCloneGOScSpec {

   public String serverGuid;

   public String name;

   /**
    * Holds a whole customization spec item, not a reference to a stored one.
    */
   public CustomizationSpecItem overriddenGoscSpec;

}
