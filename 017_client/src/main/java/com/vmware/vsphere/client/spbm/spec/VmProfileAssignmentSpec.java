/*
 * Wraps a single VM config spec as the whole request payload.
 */
package com.vmware.vsphere.client.spbm.spec;

import com.vmware.vim.binding.vim.vm.ConfigSpec;

public class VmProfileAssignmentSpec {
   public ConfigSpec vmConfigSpec;
}
