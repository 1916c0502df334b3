// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.query.client;

import java.security.PrivateKey;

import com.vmware.vim.query.client.exception.ClientException;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.StandInSts;
import com.vmware.vim.sso.client.exception.InvalidTokenException;

/** The login of a query service client; the stand-in accepts valid tokens of the sign-in stand-in. */
public class QueryAuthenticationManager {
   private volatile SamlToken token;

   /** @throws ClientException when the token is not valid */
   public void loginBySamlToken(SamlToken token, PrivateKey privateKey) {
      try {
         this.token = StandInSts.parse(token.toXml());
      } catch (InvalidTokenException e) {
         throw new ClientException("Login refused", e);
      }
   }

   public void logout() {
      token = null;
   }

   public boolean isLoggedIn() {
      return token != null && token.getExpirationTime().getTime() > System.currentTimeMillis();
   }
}
