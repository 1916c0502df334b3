/*
 * Pairs an optional managed object reference with the list of recommendation strings that apply to
 * it.
 */
package com.vmware.vsphere.client.vm.storageDrs;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.optional;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class VmRecommendationsSpec {

   @optional
   public ManagedObjectReference moRef;

   public String[] recommendations;

}
