/*
 * Flattens an X509Certificate into public fields for display: subject and issuer with parsed DN
 * maps, serial number in decimal and hex, validity dates, key and signature algorithms,
 * thumbprint, and flags for self-signed, CA, expired and expiring within 30 days.
 */
package com.vmware.vsphere.client.sso.admin.model;

import com.vmware.vise.util.security.CertificateUtil;

import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class X509Spec {
   private static final Log _logger = LogFactory.getLog(X509Spec.class);
   /**
    * Days ahead of now checked for isPendingExpiration.
    */
   private static final int PENDING_EXPIRATION_OFFSET = 30;

   public String alias;

   public String issuer;

   public String subject;

   public Map<String, String> issuerDnMap;

   public Map<String, String> subjectDnMap;

   public String serialNumber;

   public int version;

   public Date validFrom;

   public Date validTo;

   public String publicKey;

   public String algorithm;

   public String thumbprint;

   public boolean isExpired;

   public boolean isPendingExpiration;

   public boolean isSelfSigned;

   public boolean isCA;

   public String serialNumberInHex;

   /**
    * Leaves every field at its default, for callers that fill fields themselves.
    */
   public X509Spec() {
   }

   public X509Spec(final X509Certificate certificate) {
      // A null certificate gives an object with every field at its default: null, 0 or false.
      if (certificate == null) {
         return;
      }

      this.version = certificate.getVersion();
      this.subject = certificate.getSubjectX500Principal().getName();
      this.issuer = certificate.getIssuerX500Principal().getName();

      // The DN maps are parsed from the name strings just set, so subject and issuer must be
      // assigned first.
      this.subjectDnMap = CertificateUtil.getDistinguishedNameValues(this.subject);
      this.issuerDnMap = CertificateUtil.getDistinguishedNameValues(this.issuer);

      this.serialNumber = certificate.getSerialNumber().toString();
      this.validFrom = certificate.getNotBefore();
      this.validTo = certificate.getNotAfter();
      // Holds only the key's algorithm name, not the key itself.
      this.publicKey = certificate.getPublicKey().getAlgorithm();
      this.algorithm = certificate.getSigAlgName();

      // Both values share one try, so when the thumbprint fails the hex serial is also left null;
      // the failure is only logged and construction goes on.
      try {
         this.thumbprint = CertificateUtil.getThumbprint(certificate);
         this.serialNumberInHex = CertificateUtil.convertBigIntegerToHexString(certificate.getSerialNumber());
      } catch (CertificateEncodingException ex) {
         _logger.warn(ex.getMessage());
      } catch (NoSuchAlgorithmException ex) {
         _logger.warn(ex.getMessage());
      }

      this.isSelfSigned = CertificateUtil.isSelfSigned(certificate);
      this.isCA = CertificateUtil.isCA(certificate);

      // Each flag negates CertificateUtil.isValid at one instant: now for isExpired, now plus 30
      // calendar days for isPendingExpiration; Calendar.add rolls across month and year ends, so
      // from the 20th of a month the check date lands in the next month.
      final Calendar now = Calendar.getInstance();
      final Calendar pendingExpiration = Calendar.getInstance();
      pendingExpiration.add(Calendar.DATE, PENDING_EXPIRATION_OFFSET);

      this.isExpired = !CertificateUtil.isValid(certificate, now.getTime());
      // Any certificate flagged expired by the first check against now is likely flagged pending
      // too, since the later date comes after notAfter as well.
      this.isPendingExpiration = !CertificateUtil.isValid(certificate, pendingExpiration.getTime());
   }
}
