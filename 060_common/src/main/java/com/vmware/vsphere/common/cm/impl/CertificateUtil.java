/*
 * Turns base64-encoded certificates into X509Certificate objects, loads key stores from files, and
 * fetches the SSO issuer certificates from an SSO admin endpoint. downloadTrustedRootCertificates
 * decodes its trust strings through sslTrustToX509Certificates, which calls
 * base64StringToX509Certificate for each entry. It reduces them to thumbprints and connects only
 * to a server whose thumbprint is in that set. Checked exceptions from decoding and key store
 * loading are rethrown wrapped in RuntimeException.
 */
package com.vmware.vsphere.common.cm.impl;

import com.vmware.vim.sso.admin.client.AdminClient;
import com.vmware.vim.sso.admin.client.vmomi.VmomiClientConfiguration;
import com.vmware.vim.sso.admin.client.vmomi.VmomiClientFactory;
import com.vmware.vim.sso.admin.exception.CertificateValidationException;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.core.impl.SslUtil;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods for certificates and key stores
 *
 */
public class CertificateUtil {
   static Logger logger = LoggerFactory.getLogger(CertificateUtil.class);

   /**
    * Convert a base64 string to X509Certificate
    *
    * @param base64Certificate
    * @return converted X509Certificate object
    */
   public static X509Certificate base64StringToX509Certificate(String base64Certificate) {
      X509Certificate certificate = null;

      try {
         // The factory is created on every call, so each conversion is independent of the others.
         CertificateFactory factory = CertificateFactory.getInstance("X509");
         certificate = (X509Certificate)factory.generateCertificate(new ByteArrayInputStream(Base64.decodeBase64(base64Certificate)));
      } catch (CertificateException e) {
         // Only a fixed message is logged; the cause travels inside the RuntimeException, so
         // callers see an unchecked failure.
         logger.error("Error converting base64 encoded certificate to X509 certificate");
         throw new RuntimeException(e);
      }

      return certificate;
   }

   /**
    * A null or empty path leaves the stream null, and KeyStore.load then initializes an empty key
    * store of the given type instead of reading a file.
    */
   public static KeyStore loadKeystore(String path, char[] password, String type) {
      FileInputStream in = null;
      try {
         KeyStore keyStore = KeyStore.getInstance(type);
         if (path != null && !path.isEmpty()) {
            in = new FileInputStream(path);
         }
         // The inner finally closes the file even when load fails; an IOException from close is
         // wrapped by the outer handler.
         try {
            keyStore.load(in, password);
         } finally {
            if (in != null) {
               in.close();
            }
         }
         return keyStore;
      } catch (FileNotFoundException e) {
         throw new RuntimeException(e);
      } catch (KeyStoreException e) {
         throw new RuntimeException(e);
      } catch (CertificateException e) {
         throw new RuntimeException(e);
      } catch (NoSuchAlgorithmException e) {
         throw new RuntimeException(e);
      } catch (IOException e) {
         throw new RuntimeException(e);
      }
   }

   /**
    * Convert a String[] of base64 string representation of certificates to X509Certificate object
    *
    * @param sslTrust
    * @return array of X509Certificate object
    */
   public static X509Certificate[] sslTrustToX509Certificates(String[] sslTrust) {
      // An empty array is allowed and yields an empty result; the first undecodable entry aborts
      // the whole conversion.
      if (sslTrust == null) {
         throw new IllegalArgumentException("SSL trust can not be null.");
      }

      ArrayList<X509Certificate> result = new ArrayList<X509Certificate>(sslTrust.length);
      for (String encodedCertificate : sslTrust) {
         X509Certificate certificate = base64StringToX509Certificate(encodedCertificate);
         result.add(certificate);
      }
      return result.toArray(new X509Certificate[sslTrust.length]);
   }

   /**
    * Download SSO issuer certificates
    *
    * @param ssoAdminUri
    * @param sslTrust base64 certificates of the SSO admin endpoint; the server's certificate must be one of them
    * @return downloaded issuer certificates
    */
   public static X509Certificate[] downloadTrustedRootCertificates(final URI ssoAdminUri, final String[] sslTrust) {
      // Duplicate certificates collapse to one thumbprint; an empty trust array leaves the set
      // empty, so every server is rejected.
      final Set<String> trustedThumbprints = new HashSet<String>();
      for (X509Certificate certificate : sslTrustToX509Certificates(sslTrust)) {
         trustedThumbprints.add(SslUtil.computeCertificateThumbprint(certificate));
      }
      // The verifier is the only trust check on this connection: the handshake passes only when
      // the server's thumbprint matches one computed above.
      final ThumbprintVerifier sslTrustThumbprint = new ThumbprintVerifier() {
         @Override
         public boolean verify(String thumbprint) {
            return trustedThumbprints.contains(thumbprint);
         }
      };
      final VmomiClientConfiguration.SslConfiguration sslTrustConfig = new VmomiClientConfiguration.SslConfiguration(sslTrustThumbprint);
      final VmomiClientConfiguration vmomiClientConfig = new VmomiClientConfiguration.Builder(ssoAdminUri, VmomiClientConfiguration.Version.Version2)
         .setSslConfiguration(sslTrustConfig)
         .createConfig();
      
      // Kept outside the try so the finally block can dispose it; it stays null if client creation
      // throws.
      AdminClient anonymousSsoAdminClient = null;
      try {
         anonymousSsoAdminClient = VmomiClientFactory.createAdminClientFactory(vmomiClientConfig).createAdminClient();
         final Set<X509Certificate> ssoTrustedRootCertificatesSet = anonymousSsoAdminClient.getServerConfigurator().getIssuersCertificates();
         return ssoTrustedRootCertificatesSet.toArray(new X509Certificate[ssoTrustedRootCertificatesSet.size()]);
      } catch (CertificateValidationException e) {
         throw e;
      } finally {
         if (anonymousSsoAdminClient != null) {
            anonymousSsoAdminClient.dispose();
         }
      }
   }
}
