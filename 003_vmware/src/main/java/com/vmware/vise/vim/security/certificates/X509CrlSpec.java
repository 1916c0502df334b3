package com.vmware.vise.vim.security.certificates;

import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.util.Date;
import java.util.Set;

/**
 * The flattened view of a certificate revocation list. A null list leaves every
 * field at its default.
 */
public class X509CrlSpec {
   public String issuer;
   public int version;
   public Date thisUpdate;
   public Date nextUpdate;
   public String algorithm;
   /** The serial numbers (hex) of the revoked certificates. */
   public String[] revokedSerialNumbers;

   public X509CrlSpec() {
   }

   public X509CrlSpec(X509CRL crl) {
      if (crl == null) {
         return;
      }
      issuer = crl.getIssuerX500Principal().getName();
      version = crl.getVersion();
      thisUpdate = crl.getThisUpdate();
      nextUpdate = crl.getNextUpdate();
      algorithm = crl.getSigAlgName();
      Set<? extends X509CRLEntry> revoked = crl.getRevokedCertificates();
      revokedSerialNumbers = new String[revoked == null ? 0 : revoked.size()];
      int i = 0;
      if (revoked != null) {
         for (X509CRLEntry entry : revoked) {
            revokedSerialNumbers[i++] = entry.getSerialNumber().toString(16);
         }
      }
   }
}
