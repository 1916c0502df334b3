// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.lookup.client.constants;

public class EndpointTypes {
   public static class SSO_ADMIN {
   }
   public static class SSO_STS {
   }
}
