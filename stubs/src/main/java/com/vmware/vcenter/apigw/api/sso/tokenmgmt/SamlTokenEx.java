// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.apigw.api.sso.tokenmgmt;

import java.io.Serializable;
import java.security.PrivateKey;
import java.util.Optional;

import com.vmware.vcenter.apigw.api.sso.SsoDomain;
import com.vmware.vim.sso.client.SamlToken;

/** A token, the SSO domain whose STS issued it and, for holder-of-key tokens, the private key. */
public class SamlTokenEx implements Serializable {
   private static final long serialVersionUID = 1L;

   private final SamlToken token;
   private final SsoDomain issuerSsoDomain;
   private final transient PrivateKey privateKey;

   public SamlTokenEx(SamlToken token, SsoDomain issuerSsoDomain, PrivateKey privateKey) {
      this.token = token;
      this.issuerSsoDomain = issuerSsoDomain;
      this.privateKey = privateKey;
   }

   public SamlToken getToken() {
      return token;
   }

   public SsoDomain getIssuerSsoDomain() {
      return issuerSsoDomain;
   }

   public Optional<PrivateKey> getPrivateKey() {
      return Optional.ofNullable(privateKey);
   }
}
