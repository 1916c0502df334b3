// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.apigw.api.sso;

import com.vmware.vim.sso.client.TokenSpec;

/** An SSPI negotiation with the STS of a domain, and the token asked for. */
public class GssNegotiationClientEx {
   private final SsoDomain domain;
   private final TokenSpec tokenSpec;

   public GssNegotiationClientEx(SsoDomain domain, TokenSpec tokenSpec) {
      this.domain = domain;
      this.tokenSpec = tokenSpec;
   }

   public SsoDomain getDomain() {
      return domain;
   }

   public TokenSpec getTokenSpec() {
      return tokenSpec;
   }
}
