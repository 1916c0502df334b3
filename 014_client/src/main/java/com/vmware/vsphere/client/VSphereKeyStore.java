package com.vmware.vsphere.client;

import com.vmware.vcenter.configuration.ConfigurationService;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * The key store of the solution: the solution user's key and certificate and the certificates it
 * trusts. Read from the file, type and password the configuration names
 * (ConfigKeyConstants.KEYSTORE_PATH, KEYSTORE_TYPE, KEYSTORE_PASSWORD).
 */
public class VSphereKeyStore {

   private final KeyStore keyStore;
   private final char[] password;

   public VSphereKeyStore(ConfigurationService configurationService) {
      this.password = configurationService.getString(ConfigKeyConstants.KEYSTORE_PASSWORD)
            .toCharArray();
      String path = configurationService.getString(ConfigKeyConstants.KEYSTORE_PATH);
      try (InputStream in = new FileInputStream(path)) {
         keyStore = KeyStore.getInstance(configurationService.getString(ConfigKeyConstants.KEYSTORE_TYPE));
         keyStore.load(in, password);
      } catch (IOException | GeneralSecurityException e) {
         throw new IllegalStateException("Cannot read key store " + path, e);
      }
   }

   /**
    * @return the key store the trusted certificates are read from
    */
   public KeyStore getTrustStore() {
      return keyStore;
   }

   /**
    * @return the certificates of the store's trusted-certificate entries
    */
   public X509Certificate[] getTrustCertificates() throws java.security.KeyStoreException {
      List<X509Certificate> certificates = new ArrayList<X509Certificate>();
      for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements();) {
         String alias = aliases.nextElement();
         if (keyStore.isCertificateEntry(alias)) {
            Certificate certificate = keyStore.getCertificate(alias);
            if (certificate instanceof X509Certificate) {
               certificates.add((X509Certificate) certificate);
            }
         }
      }
      return certificates.toArray(new X509Certificate[0]);
   }

   /**
    * @return the certificate of the key entry under the alias
    */
   public X509Certificate getCertificate(String alias) throws java.security.KeyStoreException {
      return (X509Certificate) keyStore.getCertificate(alias);
   }

   /**
    * @return the private key under the alias, protected by the store's password
    */
   public PrivateKey getPrivateKey(String alias) throws GeneralSecurityException {
      return (PrivateKey) keyStore.getKey(alias, password);
   }
}
