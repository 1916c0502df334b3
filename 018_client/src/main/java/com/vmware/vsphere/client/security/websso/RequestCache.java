package com.vmware.vsphere.client.security.websso;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.security.web.savedrequest.DefaultSavedRequest;

/**
 * Saves original requests, keyed by the relay state sent to WebSSO, so they
 * can be looked up again once the SAML Token is consumed.
 */
public class RequestCache {
   private final Map<String, DefaultSavedRequest> _savedRequests =
      new ConcurrentHashMap<String, DefaultSavedRequest>();

   /**
    * Get the RequestCache as Map
    *
    * @return the saved requests keyed by relay state
    */
   public Map<String, DefaultSavedRequest> getRequestMap() {
      return _savedRequests;
   }
}
