// Stands in for the maker's library: only what this project calls.
package com.vmware.cis.services.common.sso;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;

import com.vmware.vim.sso.client.SamlToken;

/** Makes the headers that authenticate a REST request with an SSO token. */
public final class SsoOverRestHelper {
   private SsoOverRestHelper() {
   }

   /**
    * The {@code Authorization} header: scheme {@code SIGN} and the token XML in Base64 (the stand-in
    * services check the token itself, so no signature with the private key is added).
    */
   public static Map<String, String> calcAuthHeader(SsoOverRestRequest request, PrivateKey privateKey, SamlToken token,
         int keySize) {
      String encoded = Base64.getEncoder().encodeToString(token.toXml().getBytes(StandardCharsets.UTF_8));
      return Collections.singletonMap("Authorization", "SIGN token=\"" + encoded + "\"");
   }
}
