// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.apigw.api.sso;

/** The SSO server continues an SSPI negotiation: the next token to pass to the client (Base64). */
public class SsoSspiChallenge extends RuntimeException {
   private static final long serialVersionUID = 1L;

   private final String base64Token;

   public SsoSspiChallenge(String base64Token) {
      super("SSPI challenge");
      this.base64Token = base64Token;
   }

   public String getBase64Token() {
      return base64Token;
   }
}
