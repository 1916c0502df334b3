// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.imagebuilder;

public class DepotManager {
   public static class DepotFilterSpec {
   }
   public static class ImageProfileFilterSpec {
   }
   public static class VibPackageFilterSpec {
   }
}
