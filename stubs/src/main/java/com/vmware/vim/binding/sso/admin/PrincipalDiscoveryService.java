// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.sso.admin;

public class PrincipalDiscoveryService {
   public static class SearchCriteria {
   }
   public static class SearchResult {
   }
}
