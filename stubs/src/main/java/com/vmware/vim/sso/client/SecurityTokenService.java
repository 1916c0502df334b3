// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.sso.client;

/** A security token service: issues tokens for credentials. */
public interface SecurityTokenService {

   /** A token for a user name and password. */
   SamlToken acquireToken(String userName, String password, TokenSpec tokenSpec);

   /** A token for the holder of the client's certificate and private key. */
   SamlToken acquireTokenByCertificate(TokenSpec tokenSpec);

   /** A new token of the subject of a valid token. */
   SamlToken acquireTokenByToken(SamlToken token, TokenSpec tokenSpec);

   /** The token with its validity extended by the lifetime (seconds); the token must be renewable. */
   SamlToken renewToken(SamlToken token, long lifetimeSecs);
}
