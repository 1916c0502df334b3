package com.vmware.vsphere.vcde.trust;

import javax.net.ssl.X509TrustManager;

/**
 * Configuration service providing the trust manager used by the application.
 */
public interface TrustManagerConfigurationService {

  /**
   * @return the trust manager to use for SSL connections
   */
  X509TrustManager getTrustManager();
  
  /**
   * @return true if trust verification is strictly enforced
   */
  boolean isStrictTrust();

}
