/*
 * Extends the check Result with one public field that holds a StoragePlacementResult.
 */
package com.vmware.vsphere.client.vm.check;

import com.vmware.vim.binding.vim.storageDrs.StoragePlacementResult;
import com.vmware.vim.binding.vim.vm.check.Result;
import com.vmware.vise.core.model.data;

@data
public class SdrsResult extends Result {

   private static final long serialVersionUID = 1L;
   /**
    * Stays null until a caller assigns it, because no constructor sets it.
    */
   public StoragePlacementResult result;

}
