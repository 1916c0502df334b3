// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

public class PortGroup {
   public static class Config {
   }
   public static class Port {
   }
   public enum PortConnecteeType {
      host;
   }
   public static class Specification {
   }
}
