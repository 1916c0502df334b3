// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.imagebuilder;

public class DepotSpec {
   public enum State {
      success;
   }
   public static class Type {
   }
}
