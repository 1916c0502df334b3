package com.vmware.vsphere.client;

import com.vmware.vcenter.configuration.ConfigurationService;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vsphere.client.exceptions.TokenProviderException;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * The solution user this library connects as: its key and certificate from the key store (alias
 * ConfigKeyConstants.CERTIFICATE_ALIAS) and its token from the token manager (owner id
 * ConfigKeyConstants.SOLUTION_USER_OWNER_ID).
 */
public class SolutionUser {

   private final String ownerId;
   private final X509Certificate certificate;
   private final PrivateKey privateKey;
   private final SecurityTokenManager securityTokenManager;

   public SolutionUser(ConfigurationService configurationService, VSphereKeyStore keyStore,
         SecurityTokenManager securityTokenManager) {
      this.ownerId = configurationService.getString(ConfigKeyConstants.SOLUTION_USER_OWNER_ID);
      String alias = configurationService.getString(ConfigKeyConstants.CERTIFICATE_ALIAS);
      try {
         this.certificate = keyStore.getCertificate(alias);
         this.privateKey = keyStore.getPrivateKey(alias);
      } catch (GeneralSecurityException e) {
         throw new IllegalStateException("Cannot read the solution user's key " + alias, e);
      }
      if (certificate == null || privateKey == null) {
         throw new IllegalStateException("No key entry " + alias + " in the key store");
      }
      this.securityTokenManager = securityTokenManager;
   }

   public PrivateKey getPrivateKey() {
      return privateKey;
   }

   /**
    * @return the solution user's token, reused while it stays valid
    * @throws IllegalStateException when no token can be acquired
    */
   public SamlToken getSamlToken() {
      try {
         return securityTokenManager.getToken(ownerId, certificate, privateKey);
      } catch (TokenProviderException e) {
         throw new IllegalStateException("Cannot acquire the token of " + ownerId, e);
      }
   }
}
