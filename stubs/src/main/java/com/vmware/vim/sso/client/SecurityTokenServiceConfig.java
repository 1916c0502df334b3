// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.sso.client;

public class SecurityTokenServiceConfig {
   public static class ConnectionConfig {
   }
   public static class HolderOfKeyConfig {
   }
}
