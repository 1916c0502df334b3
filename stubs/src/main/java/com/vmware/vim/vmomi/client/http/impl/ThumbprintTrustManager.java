// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.vmomi.client.http.impl;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.X509HostnameVerifier;

import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.core.impl.SslUtil;

/**
 * Trusts a server certificate that the trust store (when given) validates, else one whose SHA-1
 * thumbprint the verifier accepts.
 */
public class ThumbprintTrustManager implements X509TrustManager {

   private final X509TrustManager trustStoreManager;
   private final ThumbprintVerifier verifier;

   public ThumbprintTrustManager(KeyStore trustStore, ThumbprintVerifier verifier) {
      this.verifier = verifier;
      X509TrustManager manager = null;
      if (trustStore != null) {
         try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(trustStore);
            for (TrustManager tm : factory.getTrustManagers()) {
               if (tm instanceof X509TrustManager) {
                  manager = (X509TrustManager) tm;
               }
            }
         } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
         }
      }
      this.trustStoreManager = manager;
   }

   @Override
   public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      if (trustStoreManager != null) {
         try {
            trustStoreManager.checkServerTrusted(chain, authType);
            return;
         } catch (CertificateException e) {
            // fall back to the thumbprint
         }
      }
      String thumbprint = SslUtil.computeCertificateThumbprint(chain[0]);
      if (verifier == null || !verifier.verify(thumbprint)) {
         throw new CertificateException("Server certificate with thumbprint " + thumbprint + " is not trusted");
      }
   }

   @Override
   public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      throw new CertificateException("Client certificates are not checked here");
   }

   @Override
   public X509Certificate[] getAcceptedIssuers() {
      return new X509Certificate[0];
   }

   /** Accepts every host name: the certificate check above already identifies the server. */
   public class HostnameVerifier implements X509HostnameVerifier {

      @Override
      public boolean verify(String hostname, SSLSession session) {
         return true;
      }

      @Override
      public void verify(String host, SSLSocket ssl) {
      }

      @Override
      public void verify(String host, X509Certificate cert) {
      }

      @Override
      public void verify(String host, String[] cns, String[] subjectAlts) {
      }
   }
}
