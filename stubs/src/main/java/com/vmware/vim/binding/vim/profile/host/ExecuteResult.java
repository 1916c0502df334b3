// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.profile.host;

public class ExecuteResult {
   public static class ExecuteError {
   }
   public enum Status {
      needInput, success;
   }
}
