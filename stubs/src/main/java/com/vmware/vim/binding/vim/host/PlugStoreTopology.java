// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

public class PlugStoreTopology {
   public static class Adapter {
   }
   public static class Device {
   }
   public static class Path {
   }
   public static class Plugin {
   }
   public static class Target {
   }
}
