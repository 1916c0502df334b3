package com.vmware.vise.vim.commons.ssl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * The trust store of the server: the one the JVM is told to use
 * ({@code javax.net.ssl.trustStore}), else the JVM's own trusted certificates.
 */
public final class KeystoreUtil {
   private static volatile KeyStore _keyStore;

   private KeystoreUtil() {
   }

   /**
    * @return the trust store, loaded once
    * @throws IllegalStateException when it cannot be read
    */
   public static KeyStore getKeyStore() {
      KeyStore keyStore = _keyStore;
      if (keyStore == null) {
         synchronized (KeystoreUtil.class) {
            keyStore = _keyStore;
            if (keyStore == null) {
               keyStore = _keyStore = load();
            }
         }
      }
      return keyStore;
   }

   private static KeyStore load() {
      String path = System.getProperty("javax.net.ssl.trustStore");
      if (path == null) {
         path = System.getProperty("java.home") + File.separator + "lib" + File.separator
               + "security" + File.separator + "cacerts";
      }
      String type = System.getProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType());
      String password = System.getProperty("javax.net.ssl.trustStorePassword");
      try (InputStream in = new FileInputStream(path)) {
         KeyStore keyStore = KeyStore.getInstance(type);
         keyStore.load(in, password == null ? null : password.toCharArray());
         return keyStore;
      } catch (IOException | GeneralSecurityException e) {
         throw new IllegalStateException("Cannot read the trust store " + path, e);
      }
   }
}
