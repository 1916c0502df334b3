package com.vmware.vsphere.client.security.oauth2.subscription;

public interface ConnectivityChecker {
   /**
    * UNKNOWN is distinct from DISCONNECTED, so callers handle three states.
    */
   enum ConnectivityCheckResult {
      CONNECTED,
      DISCONNECTED,
      UNKNOWN,
   }

   /**
    * This method checks whether the user can connect to cloud services.
    * @return {@link ConnectivityCheckResult}
    */
   ConnectivityCheckResult check();
}
