// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.sso.client;

import java.security.cert.X509Certificate;

import org.w3c.dom.Element;

/** Reads tokens of the SSO server (see {@link StandInSts#parse}). */
public class DefaultTokenFactory {

   /** @throws com.vmware.vim.sso.client.exception.InvalidTokenException when the token is not valid */
   public SamlToken parseToken(String xml, X509Certificate[] stsCertificates) {
      return StandInSts.parse(xml);
   }

   /** @throws com.vmware.vim.sso.client.exception.InvalidTokenException when the token is not valid */
   public static SamlToken createTokenFromDom(Element token, X509Certificate[] stsCertificates,
         long clockToleranceSecs) {
      return StandInSts.fromElement(token);
   }
}
