package com.vmware.vise.vim.security;

import com.vmware.vise.data.query.DataService;

/**
 * The {@link AuthorizationService} under the name of the older providers.
 */
public class LegacyAuthorizationService extends AuthorizationService {
   public LegacyAuthorizationService(DataService dataService) {
      super(dataService);
   }
}
