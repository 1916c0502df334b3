/*
 * Presents PEM text as a java.security.KeyStore of type PEM, backed by a private KeyStoreSpi.
 * Loading scans the text for BEGIN/END blocks. Each CERTIFICATE block becomes an X.509 certificate
 * and a PRIVATE KEY block becomes a key through CertificateUtil; any other block kind fails the
 * load. The loaded key and an insertion-ordered alias map are the only state the lookups read, and
 * every load resets both. As with any KeyStore, load must run before use; a null stream gives an
 * empty store. Every mutator and engineStore throws UnsupportedOperationException.
 */
package com.vmware.vsphere.client.sso.admin.impl;

import com.vmware.vise.util.security.CertificateUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A read-only key store over PEM text: the certificates of the text (in their order) and its
 * unencrypted PKCS#8 private key ("PRIVATE KEY" block). With a key, the store holds one key
 * entry, alias {@value #KEY_ALIAS}, whose chain is all the certificates; without one, a
 * certificate entry per certificate, aliased "certificate-1", "certificate-2", ... The passwords
 * are not used: PEM text is not protected.
 */
class PemKeyStore extends KeyStore {

   /**
    * The one alias a key entry can have; engineIsKeyEntry is true only for this alias and only
    * after a key was loaded.
    */
   static final String KEY_ALIAS = "pem";

   PemKeyStore() {
      super(new PemKeyStoreSpi(), null, "PEM");
   }

   private static final class PemKeyStoreSpi extends KeyStoreSpi {

      /**
       * Group 1 is the label, and the back-reference makes the END label equal the BEGIN one. The
       * body is matched lazily, up to the first matching END, and DOTALL lets it span lines. An
       * "ENCRYPTED PRIVATE KEY" block also matches and is then refused as unsupported.
       */
      private static final Pattern BLOCK = Pattern.compile(
            "-----BEGIN ([A-Z0-9 ]+)-----(.*?)-----END \\1-----", Pattern.DOTALL);

      /**
       * Taken once, at construction, and not reset by load, so every alias reports this same date
       * even after a reload.
       */
      private final Date created = new Date();
      private PrivateKey key;
      /**
       * Maps an alias to its chain; LinkedHashMap keeps the order of the PEM blocks for aliases()
       * and for the search in engineGetCertificateAlias.
       */
      private final Map<String, Certificate[]> entries = new LinkedHashMap<String, Certificate[]>();

      @Override
      public void engineLoad(InputStream stream, char[] password)
            throws IOException, CertificateException {
         // Cleared first so each load starts empty, whether the stream is null or holds new text.
         entries.clear();
         key = null;
         if (stream == null) {
            return;
         }
         // The whole stream is read into memory; text outside BEGIN/END blocks is skipped because
         // find() only visits matches.
         String text = new String(stream.readAllBytes(), StandardCharsets.US_ASCII);
         List<Certificate> certificates = new ArrayList<Certificate>();
         CertificateFactory factory = CertificateFactory.getInstance("X.509");
         Matcher m = BLOCK.matcher(text);
         while (m.find()) {
            String kind = m.group(1);
            if ("CERTIFICATE".equals(kind)) {
               // The whole matched block, armour lines included, goes to the factory, which
               // accepts PEM-encoded X.509 input.
               certificates.add(factory.generateCertificate(
                     new ByteArrayInputStream(m.group().getBytes(StandardCharsets.US_ASCII))));
            } else if ("PRIVATE KEY".equals(kind)) {
               try {
                  // With several PRIVATE KEY blocks, each overwrites key, so the last one is kept.
                  // A parse failure surfaces as an IOException that keeps the cause.
                  key = CertificateUtil.getPrivateKey(m.group());
               } catch (Exception e) {
                  throw new IOException("Not a PKCS#8 private key: " + e.getMessage(), e);
               }
            } else {
               throw new IOException("Unsupported PEM block: " + kind);
            }
         }
         // Example: a key plus certificates A and B gives one entry "pem" with chain [A, B]. A and
         // B without a key give "certificate-1" -> [A] and "certificate-2" -> [B]. A key with no
         // certificates still gives "pem" with an empty chain.
         if (key != null) {
            entries.put(KEY_ALIAS, certificates.toArray(new Certificate[certificates.size()]));
         } else {
            for (int i = 0; i < certificates.size(); i++) {
               entries.put("certificate-" + (i + 1), new Certificate[] { certificates.get(i) });
            }
         }
      }

      @Override
      public Key engineGetKey(String alias, char[] password) {
         // The password is ignored; any alias other than the loaded key's gives null, not an
         // exception.
         return engineIsKeyEntry(alias) ? key : null;
      }

      @Override
      public Certificate[] engineGetCertificateChain(String alias) {
         // The clone keeps callers from rewriting the stored array; certificate entries give null
         // here, as the KeyStore contract allows.
         return engineIsKeyEntry(alias) ? entries.get(alias).clone() : null;
      }

      @Override
      public Certificate engineGetCertificate(String alias) {
         Certificate[] chain = entries.get(alias);
         // For the key entry this is the first certificate in the text; a key loaded without
         // certificates gives null.
         return chain == null || chain.length == 0 ? null : chain[0];
      }

      @Override
      public Date engineGetCreationDate(String alias) {
         // A fresh Date each time, so callers cannot change the shared timestamp.
         return entries.containsKey(alias) ? new Date(created.getTime()) : null;
      }

      @Override
      public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
         throw new UnsupportedOperationException("PEM key stores are read-only");
      }

      @Override
      public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
         throw new UnsupportedOperationException("PEM key stores are read-only");
      }

      @Override
      public void engineSetCertificateEntry(String alias, Certificate cert) {
         throw new UnsupportedOperationException("PEM key stores are read-only");
      }

      @Override
      public void engineDeleteEntry(String alias) {
         throw new UnsupportedOperationException("PEM key stores are read-only");
      }

      @Override
      public Enumeration<String> engineAliases() {
         // Enumerates a copy of the aliases, in load order.
         return Collections.enumeration(new ArrayList<String>(entries.keySet()));
      }

      @Override
      public boolean engineContainsAlias(String alias) {
         return entries.containsKey(alias);
      }

      @Override
      public int engineSize() {
         return entries.size();
      }

      @Override
      public boolean engineIsKeyEntry(String alias) {
         return key != null && KEY_ALIAS.equals(alias);
      }

      @Override
      public boolean engineIsCertificateEntry(String alias) {
         // Every stored alias that is not the key entry counts as a certificate entry.
         return entries.containsKey(alias) && !engineIsKeyEntry(alias);
      }

      @Override
      public String engineGetCertificateAlias(Certificate cert) {
         // Only the first certificate of each chain is compared, in load order, and the first
         // matching alias wins. A certificate deeper in the key's chain is never found.
         for (Map.Entry<String, Certificate[]> e : entries.entrySet()) {
            if (e.getValue().length > 0 && e.getValue()[0].equals(cert)) {
               return e.getKey();
            }
         }
         return null;
      }

      @Override
      public void engineStore(OutputStream stream, char[] password) {
         throw new UnsupportedOperationException("PEM key stores are read-only");
      }
   }
}
