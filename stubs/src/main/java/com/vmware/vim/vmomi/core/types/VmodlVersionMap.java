// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.vmomi.core.types;

public class VmodlVersionMap {
   public static class Factory {
   }
}
