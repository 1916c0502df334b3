/*
 * Bundles a certificate's raw bytes, its SSL thumbprint and its parsed details.
 */
package com.vmware.vsphere.client.sms;

public class CertificateInfo {
   public String sslThumbprint;
   public byte[] certificate;
   public CertificateDetailsInfo details;
}
