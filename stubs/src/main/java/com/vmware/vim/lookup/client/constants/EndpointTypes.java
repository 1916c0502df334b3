// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.lookup.client.constants;

/** The types of endpoints registered with the lookup service. */
public final class EndpointTypes {
   public static final String SSO_STS = "sso.sts";
   public static final String SSO_ADMIN = "sso.admin";

   private EndpointTypes() {
   }
}
