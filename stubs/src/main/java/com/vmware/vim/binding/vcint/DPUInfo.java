// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vcint;

import com.vmware.vim.binding.vmodl.DataObject;

public class DPUInfo extends DataObject {
   public String managementState;
   public enum ManagementState {
      managed;
   }
}
