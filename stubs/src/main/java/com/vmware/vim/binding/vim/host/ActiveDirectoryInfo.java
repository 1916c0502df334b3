// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

public class ActiveDirectoryInfo extends AuthenticationStoreInfo {
   private static final long serialVersionUID = 1L;

   public Boolean smartCardAuthenticationEnabled;
}
