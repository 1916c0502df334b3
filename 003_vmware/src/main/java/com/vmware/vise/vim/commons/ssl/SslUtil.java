package com.vmware.vise.vim.commons.ssl;

import com.vmware.vise.util.http.HttpClient;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.net.ssl.SSLException;

/**
 * Certificate thumbprints and HTTP clients that trust a server by its
 * thumbprint or by a trust store.
 */
public final class SslUtil {
   /** The digest of a thumbprint when nothing else is configured. */
   public static final String DEFAULT_THUMBPRINT_ALGORITHM = "SHA-1";

   private SslUtil() {
   }

   /**
    * @return a client that trusts the server with that certificate thumbprint
    */
   public static HttpClient getHttpClient(String thumbprint) {
      return getHttpClient(thumbprint == null ? null : new String[] { thumbprint });
   }

   /**
    * @param thumbprints the trusted thumbprints; null for the JVM's trusted
    *       certificates
    */
   public static HttpClient getHttpClient(String[] thumbprints) {
      SSLBuilder builder = new SSLBuilder();
      if (thumbprints != null) {
         builder.thumbprints(thumbprints);
      }
      return build(builder);
   }

   /**
    * @return a client that trusts the servers the trust store validates
    */
   public static HttpClient getHttpClient(KeyStore trustStore) {
      return build(new SSLBuilder().addTrustStore(trustStore));
   }

   private static HttpClient build(SSLBuilder builder) {
      try {
         return builder.buildHttpClient();
      } catch (SSLException e) {
         throw new IllegalStateException(e);
      }
   }

   /**
    * @param certificate the certificate as PEM, or as base64 DER
    * @return the certificate
    * @throws IllegalArgumentException when it cannot be read
    */
   public static X509Certificate parseCertificate(String certificate) {
      String base64 = certificate.replaceAll("-----(BEGIN|END) CERTIFICATE-----", "")
            .replaceAll("\\s", "");
      try {
         byte[] der = Base64.getDecoder().decode(base64.getBytes(StandardCharsets.US_ASCII));
         return (X509Certificate) CertificateFactory.getInstance("X.509")
               .generateCertificate(new ByteArrayInputStream(der));
      } catch (GeneralSecurityException | IllegalArgumentException e) {
         throw new IllegalArgumentException("Not a certificate", e);
      }
   }

   /**
    * @return the digest of the certificate as colon-separated upper-case hex
    */
   public static String getThumbprint(String certificate, String algorithm) {
      return getThumbprint(parseCertificate(certificate), algorithm);
   }

   public static String getThumbprint(X509Certificate certificate, String algorithm) {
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
      } catch (GeneralSecurityException e) {
         throw new IllegalArgumentException(e);
      }
   }
}
