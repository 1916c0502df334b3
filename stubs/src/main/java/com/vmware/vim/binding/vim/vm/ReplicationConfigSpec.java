// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vmodl.DynamicData;

public class ReplicationConfigSpec extends DynamicData {
   public static class DiskSettings extends DynamicData {
      public int key;
      public String diskReplicationId;
   }
}
