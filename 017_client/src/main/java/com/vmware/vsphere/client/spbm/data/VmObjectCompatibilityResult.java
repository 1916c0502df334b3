/*
 * Ties one placement compatibility result to the id of a VM object.
 */
package com.vmware.vsphere.client.spbm.data;

import com.vmware.vim.binding.pbm.placement.CompatibilityResult;

public class VmObjectCompatibilityResult {
   public CompatibilityResult compatibilityResult;
   public String vmObjectId;
}
