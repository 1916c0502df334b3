package com.vmware.vise.vim.security.sso;

import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.SecurityTokenService;
import com.vmware.vim.sso.client.TokenSpec;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * The client's own account on the SSO server: its certificate and key, and its
 * token, asked for with them (and asked for again when it has expired).
 */
public class SsoSolutionUser {
   private final X509Certificate _certificate;
   private final PrivateKey _privateKey;
   private final SecurityTokenService _sts;
   private SamlToken _token;

   /**
    * @param sts the token service of the SSO server, which knows the
    *       certificate and key
    */
   public SsoSolutionUser(X509Certificate certificate, PrivateKey privateKey,
         SecurityTokenService sts) {
      _certificate = certificate;
      _privateKey = privateKey;
      _sts = sts;
   }

   public X509Certificate getCertificate() {
      return _certificate;
   }

   public PrivateKey getPrivateKey() {
      return _privateKey;
   }

   /**
    * @return a valid token of the account
    */
   public synchronized SamlToken getLoggedInToken() {
      if (_token == null || !_token.getExpirationTime().after(new java.util.Date())) {
         _token = _sts.acquireTokenByCertificate(new TokenSpec.Builder(
               SsoConstants.DEFAULT_SSO_TOKEN_LIFETIME_SECS).createTokenSpec());
      }
      return _token;
   }
}
