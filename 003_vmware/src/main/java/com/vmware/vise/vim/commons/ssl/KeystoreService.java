package com.vmware.vise.vim.commons.ssl;

/**
 * Gives the trust store with which the server checks the certificates of the
 * servers it calls: the certificates the platform trusts (see
 * {@link KeystoreUtil#getKeyStore()}).
 */
public class KeystoreService {
   /**
    * @return the trust store
    */
   public java.security.KeyStore getKeyStore() {
      return KeystoreUtil.getKeyStore();
   }
}
