// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.query.client.provider;

import java.net.URI;

import com.vmware.cis.authorization.client.AuthorizationServiceClient;
import com.vmware.vim.query.client.Client;
import com.vmware.vim.query.client.ClientFactory;

/** A client of a provider service (e.g. the authorization service). */
public class ProviderClient extends Client {
   private final URI uri;
   private final ClientFactory.Configuration configuration;

   public ProviderClient(URI uri, ClientFactory.Configuration configuration) {
      this.uri = uri;
      this.configuration = configuration;
   }

   /** A client of the authorization service that logs in with this client's strategy. */
   public AuthorizationServiceClient newAuthorizationServiceClient(boolean clientSideCaching) {
      return new AuthorizationServiceClient(() -> configuration.getAuthenticationStrategy().login(this));
   }

   public void close() {
      getAuthenticationManager().logout();
   }
}
