package com.vmware.vise.util.security;

/**
 * The details of a certificate signing request (PKCS#10).
 */
public class CertificateSigningRequestInfo {
   public String subject;
   /** The signature algorithm's object identifier, e.g. "1.2.840.113549.1.1.11". */
   public String algorithmObjectId;
   public byte[] rawData;

   public CertificateSigningRequestInfo(String subject, String algorithmObjectId, byte[] rawData) {
      this.subject = subject;
      this.algorithmObjectId = algorithmObjectId;
      this.rawData = rawData;
   }
}
