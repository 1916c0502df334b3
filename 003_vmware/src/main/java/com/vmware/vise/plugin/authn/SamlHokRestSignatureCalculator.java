package com.vmware.vise.plugin.authn;

import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.http.Request;

import java.net.URI;
import java.security.PrivateKey;

import org.springframework.http.HttpHeaders;

/**
 * Signs a REST request with a holder-of-key SAML token, so the receiver can
 * check that the request comes from the token's holder.
 */
public interface SamlHokRestSignatureCalculator {

   /**
    * @param privateKey the key of the token's holder; null when the token has none
    * @return the headers that carry the token and the signature of the request
    */
   HttpHeaders sign(Request.Method method, URI uri, String body, SamlToken token,
         PrivateKey privateKey);
}
