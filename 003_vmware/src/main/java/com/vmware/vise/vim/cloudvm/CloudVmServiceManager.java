package com.vmware.vise.vim.cloudvm;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The management services of the appliances known to the client, by the URL of
 * the service.
 */
public class CloudVmServiceManager {
   private final Map<String, CloudVmService> _services = new ConcurrentHashMap<String, CloudVmService>();

   /**
    * Makes the service the one of the URL.
    */
   public void register(URL serviceUrl, CloudVmService service) {
      _services.put(serviceUrl.toExternalForm(), service);
   }

   /**
    * @return the service of the URL, null when none is known
    */
   public CloudVmService getService(URL serviceUrl) {
      return _services.get(serviceUrl.toExternalForm());
   }
}
