// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.pbm.capability.provider;

public class CapabilityObjectSchema {
   public static class NamespaceInfo {
   }
   public static class VendorInfo {
   }
   public static class VendorNamespaceInfo {
   }
   public static class VendorResourceTypeInfo {
   }
}
