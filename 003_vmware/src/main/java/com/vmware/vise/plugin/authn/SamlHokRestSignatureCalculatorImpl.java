package com.vmware.vise.plugin.authn;

import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.http.Request;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Base64;

import org.springframework.http.HttpHeaders;

/**
 * Signs a REST request with a holder-of-key token in the header
 * {@code Authorization: SIGN token="<token XML, base64>", nonce="<time ms>:<random>",
 * bodyhash="<SHA-256 of the body, base64>", signature_alg="<JCA name>", signature="<base64>"}:
 * the signature, made with the holder's private key, covers the method, the
 * URI, the nonce and the body hash, one a line. Without a private key the
 * header carries the token alone.
 */
public class SamlHokRestSignatureCalculatorImpl implements SamlHokRestSignatureCalculator {
   private final SecureRandom _random = new SecureRandom();

   @Override
   public HttpHeaders sign(Request.Method method, URI uri, String body, SamlToken token,
         PrivateKey privateKey) {
      StringBuilder authorization = new StringBuilder("SIGN token=\"")
            .append(base64(token.toXml().getBytes(StandardCharsets.UTF_8))).append('"');
      if (privateKey != null) {
         try {
            String nonce = System.currentTimeMillis() + ":" + Long.toUnsignedString(_random.nextLong());
            String bodyHash = base64(MessageDigest.getInstance("SHA-256")
                  .digest((body != null ? body : "").getBytes(StandardCharsets.UTF_8)));
            String algorithm = "SHA256with"
                  + ("EC".equals(privateKey.getAlgorithm()) ? "ECDSA" : privateKey.getAlgorithm());
            Signature signature = Signature.getInstance(algorithm);
            signature.initSign(privateKey);
            signature.update(String.join("\n", method.name(), uri.toASCIIString(), nonce, bodyHash)
                  .getBytes(StandardCharsets.UTF_8));
            authorization.append(", nonce=\"").append(nonce).append("\", bodyhash=\"").append(bodyHash)
                  .append("\", signature_alg=\"").append(algorithm).append("\", signature=\"")
                  .append(base64(signature.sign())).append('"');
         } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot sign the request with the token's key", e);
         }
      }
      HttpHeaders headers = new HttpHeaders();
      headers.set(HttpHeaders.AUTHORIZATION, authorization.toString());
      return headers;
   }

   private static String base64(byte[] bytes) {
      return Base64.getEncoder().encodeToString(bytes);
   }
}
