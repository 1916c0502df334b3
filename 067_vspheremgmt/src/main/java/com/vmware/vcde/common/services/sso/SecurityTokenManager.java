package com.vmware.vcde.common.services.sso;

import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.core.security.SignInfo;

/**
 * The tokens the service acts with: its solution user's, one delegated to a user, and the
 * signing of requests with them; handed in by the service that uses the libraries.
 */
public interface SecurityTokenManager {

   /** @return the solution user's token */
   SamlToken getToken();

   /** @return a token for the user (name without domain) delegated to the solution user */
   SamlToken getDelegatedToken(String userName);

   /** @return the signing of requests with the solution user's token */
   SignInfo getSignInfo();

   /** @return the signing of requests with the given token */
   SignInfo getSignInfo(SamlToken token);
}
