// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vm.device;

public class VirtualDisk {
   public static class FlatVer2BackingInfo {
   }
   public static class LocalPMemBackingInfo {
   }
   public static class SeSparseBackingInfo {
   }
   public static class SparseVer2BackingInfo {
   }
}
