/*
 * Holds two public fields, both marked @optional, so a caller may leave the string key, the host
 * reference, or both null.
 */
package com.vmware.vsphere.client.vm.config;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.optional;
import com.vmware.vise.core.model.data;

/**
 * This class contains parameters needed to refresh the VmConfigEnvironment
 */
@data
public class VmConfigEnvParams extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   @optional
   public String key;

   @optional
   public ManagedObjectReference host;
}
