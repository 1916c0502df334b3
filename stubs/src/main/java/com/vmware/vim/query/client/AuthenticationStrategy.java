// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.query.client;

/** How a client logs in when its session is not authenticated. */
public interface AuthenticationStrategy {
   void login(Client client);

   int getMaxLoginAttempts();
}
