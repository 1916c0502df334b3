package com.vmware.vsphere.vcde.trust;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that trusts every certificate chain, without any verification. Meant for
 * development set-ups only (see NoVerificationTrustManagerConfigurationServiceImpl).
 */
public class NoVerificationTrustManager implements X509TrustManager {

   @Override
   public void checkClientTrusted(X509Certificate[] chain, String authType) {
      // every client is trusted
   }

   @Override
   public void checkServerTrusted(X509Certificate[] chain, String authType) {
      // every server is trusted
   }

   @Override
   public X509Certificate[] getAcceptedIssuers() {
      return new X509Certificate[0];
   }
}
