package com.vmware.vsphere.client.security.oauth2.common;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Extension of the X509TrustManager which allows hot-reloading of the trusted certificates
 * but keeps the same object reference in memory.
 * Thus the SSLContext instances and others that have the X509TrustManager reference are not
 * affected on reload.
 */
public interface Oauth2TrustManager extends X509TrustManager {

   /**
    * Reloads the trusted certificates and returns a manager that callers can use in place of the
    * reference they already hold.
    */
   public TrustManager reloadOauth2TrustManager();

}
