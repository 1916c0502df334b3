// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.vmomi.core.impl;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

/** Certificate thumbprints: the digest of the encoded certificate as colon-separated upper-case hex. */
public final class SslUtil {

   private SslUtil() {
   }

   public static String computeCertificateThumbprint(X509Certificate certificate) {
      return computeCertificateThumbprint(certificate, "SHA-1");
   }

   public static String computeCertificateThumbprint(X509Certificate certificate, String algorithm) {
      try {
         byte[] digest = MessageDigest.getInstance(algorithm).digest(certificate.getEncoded());
         StringBuilder sb = new StringBuilder();
         for (byte b : digest) {
            if (sb.length() > 0) {
               sb.append(':');
            }
            sb.append(String.format("%02X", b));
         }
         return sb.toString();
      } catch (NoSuchAlgorithmException | CertificateEncodingException e) {
         throw new IllegalArgumentException(e);
      }
   }
}
