package com.vmware.vsphere.client.commonservice.util.model;

import com.vmware.vise.util.security.CertificateInfo;

import java.util.Map;

/**
 * Model for certificate properties what CertificateInfo does not
 * provide.
 */
public class CertificateExtendedInfo {
   
   /**
    * Contains the properties of the certificate that are provided. For example
    * issuerDN
    */
   public CertificateInfo certificateInfo;

   /**
    * The serial number of the certificate.
    */
   public String serialNumber;

   /**
    * The subject distinguished name that contains specific certificate 
    * properties like CN (Common Name) and OU (Organizational Unit)
    */
   public Map<String, String> subjectDnMap;

   /**
    * The issuer distinguished name that contains specific certificate 
    * properties like CN (Common Name) and OU (Organizational Unit)
    */
   public Map<String, String> issuerDnMap;

   /**
    * True to indicate that the certificate is expired, otherwise false
    */
   public Boolean isExpired;
}
