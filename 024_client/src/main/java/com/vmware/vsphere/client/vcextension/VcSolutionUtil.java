/*
 * Static helpers for a vCenter service connection: one resolves the extension manager from the
 * service instance content, the other reads the host name from the service URL.
 */
package com.vmware.vsphere.client.vcextension;

import com.vmware.vim.binding.vim.ExtensionManager;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VcSolutionUtil {

   private static final Log _logger = LogFactory.getLog(VcSolutionUtil.class);

   public static ExtensionManager getExtensionManager(VcService vcService) throws Exception {
      // The reference from the service content is turned into a managed object and cast; any
      // lookup failure propagates as Exception.
      ExtensionManager extMgr = (ExtensionManager)vcService.getManagedObject(vcService.getServiceInstanceContent().getExtensionManager());

      return extMgr;
   }

   public static String getVcHost(VcService vcService) throws RuntimeException {
      URI uri;
      String vcUrl = vcService.getServiceUrl();
      try {
          uri = new URI(vcUrl);
      } catch (URISyntaxException e) {
         String error = "Invalid URI found for vCenter service: " + vcUrl;
         _logger.error(error);
         throw new RuntimeException(error);
      }
      // A URL that parses but has no host part returns null here.
      return uri.getHost();
   }

}
