package com.vmware.vise.vim.security.sso;

import java.security.KeyStore;

/**
 * The endpoints of the SSO server (token service, administration, WebSSO
 * metadata) and the certificates its certificates are trusted by.
 */
public class SsoServerInfo {
   private final String _stsUrl;
   private final String _adminAppUrl;
   private final String _metadataUrl;
   private final KeyStore _keyStore;

   public SsoServerInfo(String stsUrl, String adminAppUrl, String metadataUrl, KeyStore keyStore) {
      _stsUrl = stsUrl;
      _adminAppUrl = adminAppUrl;
      _metadataUrl = metadataUrl;
      _keyStore = keyStore;
   }

   public String getStsUrl() {
      return _stsUrl;
   }

   public String getAdminAppUrl() {
      return _adminAppUrl;
   }

   public String getMetadataUrl() {
      return _metadataUrl;
   }

   /**
    * @return the trusted certificates; null for the JVM's
    */
   public KeyStore getKeyStore() {
      return _keyStore;
   }
}
