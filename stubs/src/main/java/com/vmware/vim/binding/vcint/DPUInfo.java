// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vcint;

public class DPUInfo {
   public enum ManagementState {
      managed;
   }
}
