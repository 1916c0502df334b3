// Stands in for the maker's library: only what this project calls.
package com.vmware.identity.vecs;

import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A certificate store of the endpoint certificate service. The stand-in keeps its stores in the
 * memory of this process: entries of trusted certificates and of private keys with their chains.
 */
public class VMwareEndpointCertificateStore {
   private final String name;
   private final Map<String, VecsEntry> entries = new LinkedHashMap<>();
   private final Map<String, PrivateKey> keys = new LinkedHashMap<>();
   private boolean open;

   VMwareEndpointCertificateStore(String name) {
      this.name = name;
   }

   public String getName() {
      return name;
   }

   public synchronized void openStore() {
      open = true;
   }

   public synchronized void closeStore() {
      open = false;
   }

   /** @throws IllegalArgumentException when there is no entry of that alias */
   public synchronized VecsEntry getEntryByAlias(String alias, VecsEntryInfoLevel level) {
      checkOpen();
      VecsEntry entry = entries.get(alias);
      if (entry == null) {
         throw new IllegalArgumentException("No entry " + alias + " in store " + name);
      }
      return entry;
   }

   /** The private key of an entry, or null. */
   public synchronized Key getKeyByAlias(String alias, char[] password) {
      checkOpen();
      return keys.get(alias);
   }

   public synchronized VecsEntryEnumeration enumerateEntries(VecsEntryInfoLevel level) {
      checkOpen();
      return new VecsEntryEnumeration(new ArrayList<>(entries.values()).iterator());
   }

   public synchronized void deleteEntryByAlias(String alias) {
      checkOpen();
      entries.remove(alias);
      keys.remove(alias);
   }

   /**
    * @param notExistingOnly when true an existing entry of that alias is kept
    */
   public synchronized void addPrivateKeyEntry(String alias, X509Certificate[] chain, PrivateKey key, char[] password,
         boolean notExistingOnly) throws CertificateEncodingException, UnsupportedEncodingException {
      checkOpen();
      if (notExistingOnly && entries.containsKey(alias)) {
         return;
      }
      entries.put(alias, entry(alias, VecsEntryType.CERT_ENTRY_TYPE_PRIVATE_KEY, chain));
      keys.put(alias, key);
   }

   public synchronized void addTrustedCertEntry(String alias, X509Certificate certificate)
         throws CertificateEncodingException {
      checkOpen();
      entries.put(alias, entry(alias, VecsEntryType.CERT_ENTRY_TYPE_TRUSTED_CERT,
            new X509Certificate[] { certificate }));
   }

   private static VecsEntry entry(String alias, VecsEntryType type, X509Certificate[] chain) {
      VecsEntry e = new VecsEntry();
      e.alias = alias;
      e.date = new Date();
      e.entryType = type;
      e.certificateChain = chain;
      return e;
   }

   private void checkOpen() {
      if (!open) {
         throw new IllegalStateException("The store " + name + " is not open");
      }
   }
}
