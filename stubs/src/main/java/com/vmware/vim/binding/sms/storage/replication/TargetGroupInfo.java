// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.sms.storage.replication;

public class TargetGroupInfo extends GroupInfo {
   public String state;
   public String getState() {
      return state;
   }
}
