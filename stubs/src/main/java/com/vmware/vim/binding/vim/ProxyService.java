// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;

/**
 * AccessMode lacks vSphere's httpOnly and httpAndHttps; RedirectType lacks found.
 */
public interface ProxyService extends ManagedObject {
   EndpointSpec[] getEndpointList();
   void addEndpoint(EndpointSpec endpoint);
   void removeEndpoint(EndpointSpec endpoint);
   public enum AccessMode {
      httpsOnly, httpsWithRedirect;
   }
   public static class EndpointSpec extends DataObject {
      public String serverNamespace;
      public String accessMode;
   }
   public static class RedirectSpec extends EndpointSpec {
      public String redirectType;
      public String hostName;
      public int port;
      public enum RedirectType {
         permanent;
      }
   }
}
