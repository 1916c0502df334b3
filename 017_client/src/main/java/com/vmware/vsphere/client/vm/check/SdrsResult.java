/*
 * Data holder that adds a storage placement result to the fields it inherits from the check Result
 * type.
 */
package com.vmware.vsphere.client.vm.check;

import com.vmware.vim.binding.vim.storageDrs.StoragePlacementResult;
import com.vmware.vim.binding.vim.vm.check.Result;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class SdrsResult extends Result {
   /**
    * Fixed serialization version for this subclass's own field layout.
    */
   private static final long serialVersionUID = 1L;

   public StoragePlacementResult result;
}
