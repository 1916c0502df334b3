/*
 * Holds a solution user's X.509 certificate and private key, either passed in directly or read by
 * alias from a keystore loaded through CertificateUtil. In the keystore path, checked keystore
 * exceptions are wrapped in RuntimeException, so construction fails with an unchecked exception
 * when the key cannot be read.
 */
package com.vmware.vsphere.common.authz.impl;

import com.vmware.vsphere.common.authz.SolutionIdentity;
import com.vmware.vsphere.common.cm.impl.CertificateUtil;

import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

import org.apache.commons.lang.Validate;

public final class SolutionIdentityImpl implements SolutionIdentity {

   private final X509Certificate certificate;
   private final PrivateKey privateKey;

   public SolutionIdentityImpl(String keystorePath, String keystorePassword,
         String keystoreType, String solutionUserPrivateKeyAlias,
         String solutionUserPrivateKeyPassword) {
      // The keystore path and both passwords are not validated here; null passwords are passed on
      // as null char arrays.
      Validate.notEmpty(keystoreType);
      Validate.notEmpty(solutionUserPrivateKeyAlias);
      KeyStore keyStore = getKeyStore(keystorePath, keystorePassword, keystoreType);
      // KeyStore.getCertificate returns null for an unknown alias, so the certificate can be null
      // even when the key lookup succeeds.
      certificate = getCertificate(keyStore, solutionUserPrivateKeyAlias);
      privateKey = getPrivateKey(keyStore, solutionUserPrivateKeyAlias, solutionUserPrivateKeyPassword);
   }

   public SolutionIdentityImpl(X509Certificate certificate, PrivateKey privateKey) {
      Validate.notNull(certificate);
      Validate.notNull(privateKey);
      this.certificate = certificate;
      this.privateKey = privateKey;
   }

   @Override
   public X509Certificate getCertificate() {
      return this.certificate;
   }

   @Override
   public PrivateKey getPrivateKey() {
      return this.privateKey;
   }

   private KeyStore getKeyStore(String keystorePath, String keystorePassword,
         String keystoreType) {
      char[] pass = keystorePassword != null ? keystorePassword.toCharArray() : null;
      return CertificateUtil.loadKeystore(keystorePath, pass, keystoreType);
   }

   private X509Certificate getCertificate(KeyStore keystore,
         String certificateAlias) {
      try {
         // The cast throws ClassCastException if the alias holds a certificate that is not X.509.
         return (X509Certificate) keystore.getCertificate(certificateAlias);
      } catch (KeyStoreException ex) {
         // Not expected - we have already initialized the keystore
         throw new RuntimeException(ex);
      }
   }

   private PrivateKey getPrivateKey(KeyStore keystore, String keyAlias,
         String keyPassword) {
      char[] pass = (keyPassword != null) ? keyPassword.toCharArray() : null;
      Key key;
      try {
         key = keystore.getKey(keyAlias, pass);
      } catch (NoSuchAlgorithmException ex) {
         throw new RuntimeException(ex);
      } catch (KeyStoreException ex) {
         // Not expected - we have already initialized the keystore
         throw new RuntimeException(ex);
      } catch (UnrecoverableKeyException ex) {
         throw new RuntimeException(ex);
      }
      // KeyStore.getKey returns null when the alias is absent, which is turned into an exception
      // naming the alias.
      if (key == null) {
         throw new RuntimeException(String.format("Could not find private key " +
               "with alias '%s'", keyAlias));
      }
      // If the alias holds a secret key rather than a private key, this cast throws
      // ClassCastException.
      return (PrivateKey) key;
   }
}
