// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

public class TaskInfo {
   public enum State {
      error, queued, running, success;
   }
}
