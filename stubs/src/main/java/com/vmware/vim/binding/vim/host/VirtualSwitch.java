// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

public class VirtualSwitch {
   public static class BondBridge {
   }
   public static class Bridge {
   }
   public static class Config {
   }
   public static class Specification {
   }
}
