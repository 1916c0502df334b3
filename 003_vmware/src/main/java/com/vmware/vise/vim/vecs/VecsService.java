/*
 * Wraps the local certificate store service through a factory obtained once over IPC in the
 * constructor. Store-level calls (list, delete) go straight to the factory. Each entry operation
 * opens the named store, makes one call on it, and closes it in a finally block, so the store is
 * closed even when the call throws. Instances keep no open stores between calls.
 */
package com.vmware.vise.vim.vecs;

import com.vmware.identity.vecs.VMwareEndpointCertificateStore;
import com.vmware.identity.vecs.VecsEntry;
import com.vmware.identity.vecs.VecsEntryEnumeration;
import com.vmware.identity.vecs.VecsEntryInfoLevel;
import com.vmware.identity.vecs.VecsStoreFactory;

import java.io.UnsupportedEncodingException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * The certificate stores of this node (over the local store service): each
 * operation opens the store and closes it again.
 */
public class VecsService {
   private final VecsStoreFactory _factory;

   public VecsService() {
      _factory = VecsStoreFactory.getVecsStoreFactoryViaIPC();
   }

   public List<String> enumCertStores() {
      return _factory.enumCertStores();
   }

   public void createCertStore(String storeName) {
      // The store handle the factory returns is closed at once; later entry operations get a fresh
      // handle through open.
      VMwareEndpointCertificateStore store = _factory.createCertStore(storeName);
      store.closeStore();
   }

   public void deleteCertStore(String storeName) {
      _factory.deleteCertStore(storeName);
   }

   /**
    * @return the store's entries
    */
   public VecsEntryEnumeration enumerateEntries(String storeName, VecsEntryInfoLevel infoLevel) {
      VMwareEndpointCertificateStore store = open(storeName);
      try {
         // The enumeration is returned after the finally block has closed the store.
         return store.enumerateEntries(infoLevel);
      } finally {
         store.closeStore();
      }
   }

   public VecsEntry getEntryByAlias(String storeName, String alias, VecsEntryInfoLevel infoLevel) {
      VMwareEndpointCertificateStore store = open(storeName);
      try {
         return store.getEntryByAlias(alias, infoLevel);
      } finally {
         store.closeStore();
      }
   }

   public void addTrustedCertEntry(String storeName, String alias, X509Certificate certificate)
         throws CertificateEncodingException {
      VMwareEndpointCertificateStore store = open(storeName);
      try {
         // Only the certificate is stored under the alias; no private key goes with it.
         store.addTrustedCertEntry(alias, certificate);
      } finally {
         store.closeStore();
      }
   }

   /**
    * @param notExistingOnly whether an entry of the alias is kept rather than
    *       replaced
    */
   public void addPrivateKeyEntry(String storeName, String alias, X509Certificate[] chain,
         PrivateKey privateKey, char[] password, boolean notExistingOnly)
         throws CertificateEncodingException, UnsupportedEncodingException {
      VMwareEndpointCertificateStore store = open(storeName);
      try {
         // When notExistingOnly is true, an entry already under the alias is kept, as the
         // parameter's comment states.
         store.addPrivateKeyEntry(alias, chain, privateKey, password, notExistingOnly);
      } finally {
         store.closeStore();
      }
   }

   /**
    * The arguments come in the order alias, then store name, unlike the other entry methods, which
    * take the store name first.
    */
   public void deleteEntryByAlias(String alias, String storeName) {
      VMwareEndpointCertificateStore store = open(storeName);
      try {
         store.deleteEntryByAlias(alias);
      } finally {
         store.closeStore();
      }
   }

   /**
    * openStore must succeed before any entry call on the store; every caller pairs this method
    * with closeStore in a finally block.
    */
   private VMwareEndpointCertificateStore open(String storeName) {
      VMwareEndpointCertificateStore store = _factory.getVecsStore(storeName);
      store.openStore();
      return store;
   }
}
