package com.vmware.vsphere.client.security.oauth2.common;

import com.vmware.vise.vim.commons.ssl.KeystoreService;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Facade over the standard TrustManagers that provides:
 * - functional compatibility with standard TrustManagers
 * - behaviour tweak for the checkServerTrusted method to check the custom trust-store first
 *   and fall back to the default trust-store
 * - non-JVM restart reloading of the custom trust-store
 */
public class Oauth2TrustManagerImpl implements Oauth2TrustManager {

   private static Log logger = LogFactory.getLog(Oauth2TrustManagerImpl.class);

   private KeystoreService _ksService;
   protected X509TrustManager customTrustManager;
   protected X509TrustManager defaultTrustManager;

    /**
     * Default TrustManagers must be loaded passing null as argument.
     * This will check for suitable truststore/keystore based on well-known Java paths.
     */
   public Oauth2TrustManagerImpl(KeystoreService keystoreService) {
       _ksService = keystoreService;
       // Only the default manager is set here. The custom one stays null until
       // reloadOauth2TrustManager runs, and until then every server check uses the default store.
       defaultTrustManager = initializeTrustManager((KeyStore) null);
   }

   @Override
   public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      // Client chains are checked only against the default store. The custom store never applies
      // here.
      defaultTrustManager.checkClientTrusted(chain, authType);
   }

   @Override
   public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      // A chain the custom store rejects is still accepted if the default store trusts it. The
      // exception that propagates always comes from the default store.
      if (customTrustManager != null) {
         try {
            // try custom-trustore first
            customTrustManager.checkServerTrusted(chain, authType);
         } catch (CertificateException c) {
            // fallback to default trust-manager
            defaultTrustManager.checkServerTrusted(chain, authType);
         }
      } else {
         defaultTrustManager.checkServerTrusted(chain, authType);
      }
   }

   @Override
   public X509Certificate[] getAcceptedIssuers() {
      // Only default-store issuers are reported, even after a custom store has been loaded.
      return defaultTrustManager.getAcceptedIssuers();
   }

   /**
    * Reloads the custom trust-store from the keystore service
    * @return self trust-manager reference
    */
   @Override
   public TrustManager reloadOauth2TrustManager(){
       // If initialization throws, no assignment happens and the previous custom manager stays in
       // place. A null keystore from the service gives a manager backed by the default store.
       customTrustManager = initializeTrustManager(_ksService.getKeyStore());
       return this;
   }

   protected X509TrustManager initializeTrustManager(final KeyStore trustStore) {
      X509TrustManager newTrustManager = null;
      try {
         // initializing the TrustManagerFactory with null value would load only the Default trust manager
         TrustManagerFactory tmf =
               TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
         tmf.init(trustStore);
         // The first X509TrustManager from the factory is used and any others are ignored.
         for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
               newTrustManager = (X509TrustManager) tm;
               break;
            }
         }
         if (newTrustManager == null) {
            logger.error("Could not find a suitable X509TrustManager for provided truststore");
            throw new RuntimeException("Could not obtain X509TrustManager for provided truststore");
         }
         return newTrustManager;
      } catch (NoSuchAlgorithmException|KeyStoreException e) {
         logger.error("Failed to initialize custom trust manager for provided truststore", e);
         throw new RuntimeException(
               "Failed to initialize custom trust manager for provided truststore", e);
      }
   }
}
