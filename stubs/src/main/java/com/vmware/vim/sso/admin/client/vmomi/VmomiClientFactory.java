// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.sso.admin.client.vmomi;

import com.vmware.vim.sso.admin.client.AdminClient;

/** Makes clients of an SSO administration server. */
public class VmomiClientFactory {
   private final VmomiClientConfiguration config;

   private VmomiClientFactory(VmomiClientConfiguration config) {
      this.config = config;
   }

   public static VmomiClientFactory createAdminClientFactory(VmomiClientConfiguration config) {
      return new VmomiClientFactory(config);
   }

   public AdminClient createAdminClient() {
      return new AdminClient();
   }
}
