// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

public class ServiceLocator {
   public static class Credential {
   }
   public static class NamePassword {
   }
   public static class SAMLCredential {
   }
}
