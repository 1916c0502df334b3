// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.sso.client;

import java.net.URL;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutorService;

/** How to reach a security token service and the credentials of its client. */
public class SecurityTokenServiceConfig {
   private final ConnectionConfig connectionConfig;
   private final X509Certificate[] signingCertificates;
   private final ExecutorService executorService;
   private final HolderOfKeyConfig holderOfKeyConfig;

   public SecurityTokenServiceConfig(ConnectionConfig connectionConfig, X509Certificate[] signingCertificates,
         ExecutorService executorService) {
      this(connectionConfig, signingCertificates, executorService, null);
   }

   public SecurityTokenServiceConfig(ConnectionConfig connectionConfig, X509Certificate[] signingCertificates,
         ExecutorService executorService, HolderOfKeyConfig holderOfKeyConfig) {
      this.connectionConfig = connectionConfig;
      this.signingCertificates = signingCertificates;
      this.executorService = executorService;
      this.holderOfKeyConfig = holderOfKeyConfig;
   }

   public ConnectionConfig getConnectionConfig() {
      return connectionConfig;
   }

   public X509Certificate[] getSigningCertificates() {
      return signingCertificates;
   }

   public HolderOfKeyConfig getHolderOfKeyConfig() {
      return holderOfKeyConfig;
   }

   /** The URL of the service and how its certificate is trusted. */
   public static class ConnectionConfig {
      private final URL url;
      private final X509Certificate[] trustedRootCertificates;
      private final String sslThumbprint;

      public ConnectionConfig(URL url, X509Certificate[] trustedRootCertificates, String sslThumbprint) {
         this.url = url;
         this.trustedRootCertificates = trustedRootCertificates;
         this.sslThumbprint = sslThumbprint;
      }

      public URL getUrl() {
         return url;
      }

      public X509Certificate[] getTrustedRootCertificates() {
         return trustedRootCertificates;
      }

      public String getSslThumbprint() {
         return sslThumbprint;
      }
   }

   /** The private key and certificate the client proves itself with. */
   public static class HolderOfKeyConfig {
      private final PrivateKey privateKey;
      private final X509Certificate certificate;
      private final Provider securityProvider;

      public HolderOfKeyConfig(PrivateKey privateKey, X509Certificate certificate, Provider securityProvider) {
         this.privateKey = privateKey;
         this.certificate = certificate;
         this.securityProvider = securityProvider;
      }

      public PrivateKey getPrivateKey() {
         return privateKey;
      }

      public X509Certificate getCertificate() {
         return certificate;
      }

      public Provider getSecurityProvider() {
         return securityProvider;
      }
   }
}
