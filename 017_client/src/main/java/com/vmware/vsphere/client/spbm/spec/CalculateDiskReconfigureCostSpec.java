package com.vmware.vsphere.client.spbm.spec;

import com.vmware.vim.binding.vmodl.optional;

public class CalculateDiskReconfigureCostSpec extends CalculateCostSpecBase {
   public String diskVsanUuid;
   /**
    * Boxed and marked optional, so it may be null.
    */
   @optional
   public Long newDiskSize;
}
