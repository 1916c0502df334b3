package com.vmware.vcde.crypto;

import com.vmware.vsphere.common.cm.impl.CertificateUtil;

import java.security.cert.X509Certificate;

/**
 * Certificates as the lookup service gives them.
 */
public final class X509CertificateUtil {

   private X509CertificateUtil() {
   }

   /**
    * @param sslTrust a base64 DER certificate of an endpoint's SSL trust
    */
   public static X509Certificate parseSslCert(String sslTrust) {
      return CertificateUtil.base64StringToX509Certificate(sslTrust);
   }
}
