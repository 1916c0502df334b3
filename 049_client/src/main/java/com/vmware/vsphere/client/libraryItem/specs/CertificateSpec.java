package com.vmware.vsphere.client.libraryItem.specs;

/**
 * Certificate to verify the trust relationship between the source library item
 * and the related library
 */
public class CertificateSpec {
   /**
    * PEM-encoded X509 CA certificates. The order of the certificates is from
    * the peer certificate up to the root certificate.
    */
   public String[] certChain;
}
