// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vm.device;

public class VirtualDeviceSpec {
   public static class BackingSpec {
   }
   public enum FileOperation {
      create, replace;
   }
   public enum Operation {
      add, edit, remove;
   }
}
