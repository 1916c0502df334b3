// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.impl.vim.vm.device;

import com.vmware.vim.binding.vim.vm.device.VirtualDisk;

/** Implementation of {@link VirtualDisk} and its backings. */
public class VirtualDiskImpl extends VirtualDisk {

   private static final long serialVersionUID = 1L;

   public static class LocalPMemBackingInfoImpl extends VirtualDisk.LocalPMemBackingInfo {

      private static final long serialVersionUID = 1L;
   }
}
