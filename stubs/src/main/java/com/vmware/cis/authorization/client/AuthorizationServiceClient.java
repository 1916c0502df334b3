// Stands in for the maker's library: only what this project calls.
package com.vmware.cis.authorization.client;

import java.net.URI;
import java.util.Set;

import com.vmware.cis.authorization.client.exception.AuthorizationClientException;

/**
 * A client of the authorization service. The stand-in grants no privileges: every check of a
 * non-empty set of privileges is refused.
 */
public class AuthorizationServiceClient {
   private final Runnable login;
   private volatile boolean initialized;

   public AuthorizationServiceClient(Runnable login) {
      this.login = login;
   }

   /** Logs in to the service. */
   public void init() {
      try {
         login.run();
         initialized = true;
      } catch (RuntimeException e) {
         throw new AuthorizationClientException("Cannot log in to the authorization service", e);
      }
   }

   /** Whether the user (or one of the groups) has all the privileges on the resource: never. */
   public boolean hasPrivileges(URI resource, String userName, Set<String> groups, Set<String> privileges) {
      if (!initialized) {
         throw new AuthorizationClientException("The client is not initialized", null);
      }
      return false;
   }
}
