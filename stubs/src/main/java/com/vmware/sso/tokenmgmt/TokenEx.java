// Stands in for the maker's library: only what this project calls.
package com.vmware.sso.tokenmgmt;

import java.io.Serializable;

import com.vmware.vim.sso.client.SamlToken;

/** A token and the SSO domain whose STS issued it. */
public class TokenEx implements Serializable {
   private static final long serialVersionUID = 1L;

   private final SamlToken token;
   private final SsoDomain issuerSsoDomain;

   public TokenEx(SamlToken token, SsoDomain issuerSsoDomain) {
      this.token = token;
      this.issuerSsoDomain = issuerSsoDomain;
   }

   public SamlToken getToken() {
      return token;
   }

   public SsoDomain getIssuerSsoDomain() {
      return issuerSsoDomain;
   }
}
