// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.sso.admin.client;

import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Set;

/**
 * A client of the SSO administration server. The sign-in stand-in signs its tokens with a key of its
 * process, so it has no issuer certificates to give.
 */
public class AdminClient {

   public ServerConfigurator getServerConfigurator() {
      return () -> Collections.emptySet();
   }

   /** Ends the client's session with the server. */
   public void dispose() {
      // the stand-in holds no session
   }

   /** The configuration of the server. */
   public interface ServerConfigurator {
      /** The certificates the server's tokens are signed with. */
      Set<X509Certificate> getIssuersCertificates();
   }
}
