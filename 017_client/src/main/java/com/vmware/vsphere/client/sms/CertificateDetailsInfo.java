/*
 * Data object with a certificate's subject, issuer, version, kind, validity window and algorithm
 * names, all public fields with no checks between them.
 */
package com.vmware.vsphere.client.sms;

import com.vmware.vise.core.model.annotation.Dto;

import java.util.Date;

@Dto
public class CertificateDetailsInfo {
   public String subjectName;
   public String issuerName;
   public int version;
   public String kind;
   public Date validFrom;
   public Date validTo;
   public String algorithmName;
   public String publicKeyAlgorithmName;
   
}
