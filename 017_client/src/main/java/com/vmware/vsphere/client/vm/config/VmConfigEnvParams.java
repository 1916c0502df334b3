/*
 * Carries an optional key and optional host reference, so either may be null.
 */
package com.vmware.vsphere.client.vm.config;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.optional;

public class VmConfigEnvParams {
   @optional
   public String key;

   @optional
   public ManagedObjectReference host;
}
