package com.vmware.vsphere.client.vm;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.vm.customization.Specification;
import com.vmware.vise.core.model.data;

@data
public class VmCustomizationValidationResult extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   // The name of the specification (displayed as result set item display name).
   public String specInfoName;

   public Specification spec;

   // Describes the spec properties to be checked
   public boolean isPublicKeyTheSame;
   /**
    * Each flag is one check result for spec. All flags are false until they are set.
    */
   public boolean areTypicalNetworkingSettingsUsed;
   public boolean isNetworkCardsCountTheSame;
   public boolean hasUnknownNameTypeGen;
   public boolean hasUnknownIpv4TypeGen;
   public boolean hasUnknownIpv6TypeGen;
}
