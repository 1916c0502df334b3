// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.impl.vim.vm.device;

import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;

/** Implementation of {@link VirtualDeviceSpec}. */
public class VirtualDeviceSpecImpl extends VirtualDeviceSpec {

   private static final long serialVersionUID = 1L;
}
