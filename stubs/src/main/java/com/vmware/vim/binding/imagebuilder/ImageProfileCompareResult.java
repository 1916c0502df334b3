// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.imagebuilder;

public class ImageProfileCompareResult {
   public static class CompareResultElement {
   }
   public static class DowngradeFromRef {
   }
   public static class Identical {
   }
   public static class OnlyInComp {
   }
   public static class OnlyInRef {
   }
   public static class UpgradeFromRef {
   }
}
