/*
 * Returns a customization spec with its info and name, plus one boolean flag per warning condition
 * found while checking it.
 */
package com.vmware.vsphere.client.vm;

import com.vmware.vim.binding.vim.CustomizationSpecInfo;
import com.vmware.vim.binding.vim.vm.customization.Specification;
import com.vmware.vise.core.model.annotation.Dto;

/**
 * Customization spec warnings to notify the user when applying the spec.
 */

@Dto
public class VmCustomizationValidationResult {

   public Specification spec;
   public CustomizationSpecInfo info;
   public boolean isPublicKeyTheSame;
   public boolean areTypicalNetworkingSettingsUsed;
   public boolean isNetworkCardsCountTheSame;
   /**
    * The three hasUnknown flags cover the name, IPv4 and IPv6 generator types separately.
    */
   public boolean hasUnknownNameTypeGen;
   public boolean hasUnknownIpv4TypeGen;
   public boolean hasUnknownIpv6TypeGen;
   public String specInfoName;

}
