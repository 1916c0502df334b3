/*
 * Adds a disk UUID and a VM path to the inherited cost fields, and marks both optional.
 */
package com.vmware.vsphere.client.spbm.spec;

import com.vmware.vim.binding.vmodl.optional;

public class CalculateReconfigureCostSpec extends CalculateCostSpecBase {
   @optional
   public String diskVsanUuid;
   @optional
   public String vmPath;
}
