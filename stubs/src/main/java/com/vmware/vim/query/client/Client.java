// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.query.client;

/** A client of a query service. */
public class Client {
   private final QueryAuthenticationManager authenticationManager = new QueryAuthenticationManager();

   public QueryAuthenticationManager getAuthenticationManager() {
      return authenticationManager;
   }
}
