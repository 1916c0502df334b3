package com.vmware.vise.util.security;

import java.util.Date;

/**
 * The details of a certificate as the client shows them.
 */
public class CertificateInfo {
   public String subject;
   public String issuer;
   public String serialNumber;
   public Date validFrom;
   public Date validTo;
   public String thumbprint;
   /** The certificate as it was given (DER or PEM). */
   public byte[] rawData;
}
