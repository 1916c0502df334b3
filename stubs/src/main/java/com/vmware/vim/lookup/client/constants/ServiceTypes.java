// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.lookup.client.constants;

import com.vmware.vim.binding.lookup.ServiceRegistration;

/** The types of services registered with the lookup service. */
public final class ServiceTypes {
   public static final ServiceRegistration.ServiceType SSO = new ServiceRegistration.ServiceType("sso", "sso");

   private ServiceTypes() {
   }
}
