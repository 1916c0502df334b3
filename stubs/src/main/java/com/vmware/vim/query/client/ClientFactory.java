// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.query.client;

import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;

/** Makes clients of query services. */
public interface ClientFactory {

   /** The settings of a client. */
   interface Configuration {
      AuthenticationStrategy getAuthenticationStrategy();

      Class<?> getVersion();

      HttpClientConfiguration getClientConfig();
   }
}
