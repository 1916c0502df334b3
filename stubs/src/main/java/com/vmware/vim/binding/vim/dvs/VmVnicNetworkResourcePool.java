// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.dvs;

public class VmVnicNetworkResourcePool {
   public static class ConfigSpec {
   }
   public static class VnicAllocatedResource {
   }
}
