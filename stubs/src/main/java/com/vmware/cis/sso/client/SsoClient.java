// Stands in for the maker's library: only what this project calls.
package com.vmware.cis.sso.client;

import com.vmware.vim.binding.cis.cm.ServiceInfo;
import com.vmware.vim.sso.admin.client.AdminClient;

/** A client of the SSO service found in the component manager. */
public class SsoClient {
   private final ServiceInfo ssoService;

   public SsoClient(ServiceInfo ssoService) {
      this.ssoService = ssoService;
   }

   public AdminClient createAdminClient() {
      return new AdminClient();
   }

   /** The SSO service cannot be used. */
   public static class SsoClientException extends RuntimeException {
      private static final long serialVersionUID = 1L;

      public SsoClientException(String message) {
         super(message);
      }
   }
}
