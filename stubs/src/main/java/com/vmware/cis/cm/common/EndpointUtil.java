// Stands in for the maker's library: only what this project calls.
package com.vmware.cis.cm.common;

import java.net.URI;
import java.net.URISyntaxException;

import com.vmware.vim.binding.cis.cm.ServiceEndPoint;
import com.vmware.vim.binding.cis.cm.ServiceInfo;

/** Helpers of the endpoints the component manager gives. */
public final class EndpointUtil {
   private EndpointUtil() {
   }

   /**
    * Points the endpoints of the services that run on the given host (the host of the caller) at
    * {@code localhost}: same scheme, port and path.
    */
   public static void applyLocalUrl(ServiceInfo[] services, String localHostId) {
      if (services == null || localHostId == null) {
         return;
      }
      for (ServiceInfo service : services) {
         if (service == null || !localHostId.equals(service.getHostId()) || service.getServiceEndPoints() == null) {
            continue;
         }
         for (ServiceEndPoint endpoint : service.getServiceEndPoints()) {
            URI u = endpoint.url;
            if (u != null && u.getHost() != null) {
               try {
                  endpoint.url = new URI(u.getScheme(), u.getUserInfo(), "localhost", u.getPort(), u.getPath(),
                        u.getQuery(), u.getFragment());
               } catch (URISyntaxException e) {
                  throw new IllegalArgumentException("Bad endpoint URL " + u, e);
               }
            }
         }
      }
   }
}
