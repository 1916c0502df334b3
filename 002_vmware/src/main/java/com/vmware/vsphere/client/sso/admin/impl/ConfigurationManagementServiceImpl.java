/*
 * Connects the client's SSO administration calls to the SSO admin backend, reached through the
 * admin service for the current HTTP session. Certificate chains from the backend arrive as
 * strings, are decoded with CertificateUtil and wrapped as X509Spec lists, one list per chain.
 * Keystore uploads go the other way. getKeyStore loads the bytes with the password, and
 * decodeKeyStore lists the key-bearing aliases. setNewSignerIdentity then loads the same bytes
 * again, extracts the chosen private key entry and sends the key and its chain to the backend as
 * Base64 text. Failures are logged, then rethrown through transformBackendException or wrapped in
 * SsoServiceException.
 */
package com.vmware.vsphere.client.sso.admin.impl;

import com.vmware.vim.binding.sso.admin.AuthnPolicy;
import com.vmware.vim.binding.sso.admin.ConfigurationManagementService.CertificateChain;
import com.vmware.vim.binding.sso.admin.fault.CertificateDeletionFault;
import com.vmware.vim.binding.sso.fault.InvalidCredentials;
import com.vmware.vim.binding.sso.fault.NoPermission;
import com.vmware.vim.binding.sso.fault.NotAuthenticated;
import com.vmware.vim.binding.sso.fault.ServiceFault;
import com.vmware.vise.core.model.BooleanDataObject;
import com.vmware.vise.core.model.StringDataObject;
import com.vmware.vise.util.security.CertificateUtil;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.security.certificates.X509Spec;
import com.vmware.vise.vim.security.sso.SsoService;
import com.vmware.vise.vim.security.sso.exception.SsoServiceException;
import com.vmware.vsphere.client.sso.admin.ConfigurationManagementService;
import com.vmware.vsphere.client.sso.admin.exception.BackendExceptionTransformer;
import com.vmware.vsphere.client.sso.admin.exception.PasswordRequiredException;
import com.vmware.vsphere.client.sso.admin.model.CertificateChainSpec;
import com.vmware.vsphere.client.sso.admin.model.KeyStoreType;
import com.vmware.vsphere.client.sso.admin.util.SsoAdminUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStore.PasswordProtection;
import java.security.KeyStore.PrivateKeyEntry;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import javax.crypto.BadPaddingException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Service;

/**
 * Default implementation of {@link ConfigurationManagementService}
 */
@Service
public class ConfigurationManagementServiceImpl extends AdminServiceBase
      implements ConfigurationManagementService {

   private final static Log _logger = LogFactory
         .getLog(ConfigurationManagementServiceImpl.class);

   public ConfigurationManagementServiceImpl(SsoService ssoService,
         BackendExceptionTransformer beTransformer) {
      super(ssoService, beTransformer);
   }

   @Override
   public List<List<X509Spec>> getKnownCertificateChains()
         throws Exception {

      try {
         // The admin service is looked up for the current request's session; an InvalidCredentials
         // or SsoServiceException from this lookup or from the call is handled by the catches
         // below.
         CertificateChain[] knownCertificateChains =
               getAdminService(SessionUtil.getHttpSession())
                     .getConfigurationManagementService()
                     .getKnownCertificateChains();

         // The outer list keeps the backend's chain order, and each inner list keeps its chain's
         // array order, so chains of 3 and 1 certificates give [[c0,c1,c2],[c0]].
         List<List<X509Spec>> allCerts = new ArrayList<List<X509Spec>>(
               knownCertificateChains.length);
         for (int i = 0; i < knownCertificateChains.length; ++i) {
            CertificateChain knownCertificateChain =
                  knownCertificateChains[i];
            List<X509Spec> curChainCerts = new LinkedList<X509Spec>();
            // The inner list is added before it is filled; because allCerts holds the same object,
            // certificates added in the loop below still appear there.
            allCerts.add(curChainCerts);

            for (int j = 0; j < knownCertificateChain.certificates.length; ++j) {
               // Decoding can throw UnsupportedEncodingException, which the last catch handles.
               X509Certificate x509 =
                     CertificateUtil.decodeCertificate(
                           knownCertificateChain.certificates[j]);
               curChainCerts.add(new X509Spec(x509));
            }
         }

         return allCerts;
      } catch (InvalidCredentials e) {
         _logger.error("Error in getKnownCertificateChains", e);
         throw transformBackendException(e);
      } catch (SsoServiceException e) {
         _logger.error("Error in getKnownCertificateChains", e);
         throw transformBackendException(e);
      } catch (UnsupportedEncodingException e) {
         _logger.error("Error in getKnownCertificateChains", e);
         // An encoding failure is wrapped in SsoServiceException directly instead of going through
         // transformBackendException.
         throw new SsoServiceException(e);
      }
   }

   /**
    * Returns the backend's certificate strings undecoded and without exception translation, so
    * InvalidCredentials and SsoServiceException reach the caller as thrown.
    */
   public String[] getTrustedCertificates() throws InvalidCredentials,
         SsoServiceException {
      String[] certificates =
            getAdminService(SessionUtil.getHttpSession())
                  .getConfigurationManagementService()
                  .getTrustedCertificates();

      return certificates;
   }

   /**
    * Parses a KeyStore to extract a list containing each of the certificate
    * chains in a keystore
    *
    * @param data
    *           - binary data for the keystore
    * @param type
    *           - the format of the keystore
    * @param password
    *           - the password protecting the keystore (single)
    */
   public List<CertificateChainSpec> decodeKeyStore(
         byte[] data, KeyStoreType type, String password)
               throws PasswordRequiredException, KeyStoreException,
               NoSuchAlgorithmException {

      // getKeyStore checks this again; either check throws IllegalArgumentException before
      // KeyStore.load is reached.
      if (password == null) {
         throw new IllegalArgumentException(
               "Password cannot be null");
      }

      // The two flags separate the failures below: an empty keystore reports noAliasFound, while
      // one with aliases but no usable key entry reports noPrivateKeyFound.
      boolean aliasFound = false;
      boolean keyFound = false;
      List<CertificateChainSpec> specs =
            new LinkedList<CertificateChainSpec>();

      KeyStore keyStore = getKeyStore(data, password, type);

      Enumeration<String> aliases = keyStore.aliases();
      while (aliases.hasMoreElements()) {
         aliasFound = true;
         StringDataObject alias = new StringDataObject();
         String aliasName = aliases.nextElement();
         alias.setValue(aliasName);

         // add certificate chain
         Certificate[] certChain =
               keyStore.getCertificateChain(aliasName);

         // Only key entries that carry a chain become specs; trusted-certificate entries and
         // chainless key entries are skipped, though they have already set aliasFound.
         if (certChain != null
               && keyStore.isKeyEntry(aliasName)) {
            keyFound = true;
            List<X509Spec> certs =
                  new ArrayList<X509Spec>(certChain.length);
            for (int i = 0; i < certChain.length; ++i) {
               // The cast requires every chain element to be an X.509 certificate; any other type
               // throws ClassCastException.
               X509Certificate x509 = (X509Certificate) certChain[i];
               certs.add(new X509Spec(x509));
            }

            // True when reading the entry with a null password throws UnrecoverableEntryException,
            // telling the caller the key needs its own password.
            boolean pkPassword =
                  hasPasswordProtectedPK(keyStore, aliasName);
            BooleanDataObject bdo = new BooleanDataObject();
            bdo.setValue(pkPassword);
            CertificateChainSpec spec =
                  new CertificateChainSpec(
                  alias,
                  certs,
                  bdo);
            specs.add(spec);
         }
      }

      // This is checked first, so an empty keystore never reports the private-key message.
      if (!aliasFound) {
         throw new KeyStoreException(SsoAdminUtil
               .getString("sso.admin.exception.noAliasFound"));
      }

      if (!keyFound) {
         throw new KeyStoreException(SsoAdminUtil.getString(
               "sso.admin.exception.noPrivateKeyFound"));
      }

      return specs;
   }

   /**
    * Returns true only after the backend call completes; every failure surfaces as an exception
    * instead of a false result.
    */
   public boolean setNewSignerIdentity(
         byte[] keyStore,
         KeyStoreType keyStoreType,
         String password, String alias,
         String aliasPassword)
               throws NotAuthenticated, NoPermission,
                     InvalidCredentials, ServiceFault,
                     SsoServiceException,
                     PasswordRequiredException,
                     KeyStoreException,
                     CertificateEncodingException,
                     UnsupportedEncodingException,
                     NoSuchAlgorithmException {

      boolean result = false;

      KeyStore ks = getKeyStore(keyStore, password, keyStoreType);
      // An alias missing from a PKCS12 store is replaced by the store's first alias; for other
      // types it stays as given, and the lookup below then yields null.
      alias = remapAliasIfNeeded(alias, ks, keyStoreType);
      PrivateKeyEntry entry =
            getPrivateKeyEntry(ks, alias, aliasPassword);
      // KeyStore.getEntry returns null when the alias does not exist, which is reported here as no
      // alias found.
      if (entry == null) {
         throw new KeyStoreException(SsoAdminUtil
               .getString("sso.admin.exception.noAliasFound"));
      }
      Certificate[] certChain = entry.getCertificateChain();
      CertificateChain certificateChain =
            new CertificateChain();
      certificateChain.certificates = new String[certChain.length];
      // Each certificate's encoded bytes are turned into Base64 text with toVmodl, keeping chain
      // order.
      for (int i = 0; i < certChain.length; ++i) {
         Certificate cert = certChain[i];
         byte[] encoded = cert.getEncoded();
         String vmodl = toVmodl(encoded);
         certificateChain.certificates[i] = vmodl;
      }

      PrivateKey privateKey = entry.getPrivateKey();
      byte[] encoded = privateKey.getEncoded();
      String vmodl = toVmodl(encoded);

      getAdminService(SessionUtil.getHttpSession())
            .getConfigurationManagementService()
            .setNewSignerIdentity(vmodl, certificateChain);

      result = true;

      return result;
   }

   /**
    * Keeps the alias when the store contains it; otherwise a PKCS12 store falls back to whatever
    * alias its enumeration yields first, which for a single-entry file is its only entry.
    */
   private String remapAliasIfNeeded(
         String alias, KeyStore ks, KeyStoreType type)
               throws KeyStoreException {
      if (ks.containsAlias(alias)) {
         return alias;
      }

      if (KeyStoreType.PKCS12.equals(type)) {
         return ks.aliases().nextElement();
      }

      return alias;
   }

   /**
    * A null password becomes a PasswordProtection with a null char array. An
    * UnrecoverableEntryException is turned into PasswordRequiredException, which is the signal
    * hasPasswordProtectedPK relies on.
    */
   private PrivateKeyEntry getPrivateKeyEntry(KeyStore keystore,
         String alias, String password)
               throws PasswordRequiredException,
               NoSuchAlgorithmException, KeyStoreException {
      PrivateKeyEntry entry;
      try {
         entry = (PrivateKeyEntry) keystore.getEntry(alias,
               new PasswordProtection(
                     password == null ? null : password
                           .toCharArray()));
      } catch (UnrecoverableEntryException e) {
         _logger.error(e.getMessage(), e);
         throw new PasswordRequiredException(e);
      }
      return entry;
   }

   /**
    * Any exception other than PasswordRequiredException propagates instead of deciding the answer.
    */
   private boolean hasPasswordProtectedPK(KeyStore keyStore,
         String alias)
               throws NoSuchAlgorithmException, KeyStoreException {
      try {
         getPrivateKeyEntry(keyStore, alias, null);
         return false;
      } catch (PasswordRequiredException e) {
         return true;
      }
   }

   @Override
   public String getSsoServerHost() {
      try {
         // Any failure, including a missing or malformed admin URL, is logged and yields null
         // instead of throwing.
         return new URL(getSsoServerInfo().getAdminAppUrl()).getHost();
      } catch (Exception e) {
         _logger.error("getSsoServerUrl()", e);
         return null;
      }
   }

   /* HELPERS */
   public static String toVmodl(byte[] data)
         throws UnsupportedEncodingException {
      // The single-argument encodeBase64 produces unchunked ASCII output, so each byte becomes one
      // character; 3 input bytes give 4 characters.
      byte[] encodeBase64 = Base64.encodeBase64(data);
      return new String(encodeBase64, "UTF-8");
   }

   private KeyStore getKeyStore(byte[] data, String password,
         KeyStoreType keyStoreType)
               throws PasswordRequiredException {

      if (password == null) {
         throw new IllegalArgumentException(
               "Password cannot be null");
      }

      try {
         KeyStore keyStore = null;
         // PEM data is loaded by PemKeyStore; every other enum constant's name is passed to
         // KeyStore.getInstance as the type, for example PKCS12.
         switch (keyStoreType) {
         case PEM:
            keyStore = new PemKeyStore();
            break;
         default:
            keyStore = KeyStore.getInstance(keyStoreType.name());
            break;
         }

         keyStore.load(new ByteArrayInputStream(data),
               password.toCharArray());

         return keyStore;
      } catch (KeyStoreException e) {
         _logger.error(e.getMessage(), e);
         throw new IllegalStateException(e);
      } catch (NoSuchAlgorithmException e) {
         _logger.error(e.getMessage(), e);
         throw new IllegalStateException(e);
      } catch (CertificateException e) {
         _logger.error(e.getMessage(), e);
         throw new IllegalStateException(e);
      } catch (IOException e) {
         _logger.error(e.getMessage(), e);

         // An IOException caused by UnrecoverableKeyException signals a rejected password; an
         // IOException with any cause not checked here ends in IllegalStateException below.
         if (e.getCause() instanceof UnrecoverableKeyException) {
            throw new PasswordRequiredException(e);
         }

         // An ArithmeticException or BadPaddingException cause is also
         // treated as an incorrect password.
         if (e.getCause() instanceof ArithmeticException
               || e.getCause() instanceof BadPaddingException) {
            throw new PasswordRequiredException(e);
         }

         throw new IllegalStateException(e);
      }
   }

   /**
    * Package-private so the mutation provider in this package can call it; the backend's boolean
    * is passed through unchanged and logged.
    */
   boolean deleteTrustedCertificate(String thumbprint)
         throws CertificateDeletionFault, NotAuthenticated,
         NoPermission, InvalidCredentials, SsoServiceException {
      _logger.debug("deleteTrustedCertificate: " + thumbprint);

      boolean toReturn = getAdminService(SessionUtil.getHttpSession())
            .getConfigurationManagementService()
            .deleteTrustedCertificate(thumbprint);

      _logger.debug("deleteTrustedCertificate result = "
            + (toReturn ? "true" : "false"));
      return toReturn;
   }

   @Override
   public AuthnPolicy getAuthnPolicy() throws SsoServiceException {
      AuthnPolicy policy = null;
      // Every failure, including credential errors, is wrapped in SsoServiceException instead of
      // going through transformBackendException.
      try {
         policy = getAdminService(SessionUtil.getHttpSession())
               .getConfigurationManagementService()
               .getAuthnPolicy();
      } catch (Exception e) {
         _logger.error("Error in getAuthnPolicy", e);
         throw new SsoServiceException(e);
      }

      return policy;
   }

   @Override
   public void setAuthnPolicy(AuthnPolicy authnPolicy)
         throws Exception {
      // Failures are wrapped in SsoServiceException here too, even though the signature allows any
      // Exception.
      try {
         getAdminService(SessionUtil.getHttpSession())
               .getConfigurationManagementService()
               .setAuthnPolicy(authnPolicy);
      } catch (Exception e) {
         _logger.error("Error in setAuthnPolicy", e);
         throw new SsoServiceException(e);
      }
   }
}
