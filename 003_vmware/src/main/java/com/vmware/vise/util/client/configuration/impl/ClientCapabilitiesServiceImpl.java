package com.vmware.vise.util.client.configuration.impl;

import com.vmware.vise.util.PropertyUtil;
import com.vmware.vise.util.client.configuration.ClientCapabilitiesService;
import com.vmware.vise.util.client.configuration.ConfigurationService;

/**
 * The capabilities of the web client, from its settings
 * ({@value #CSP_OIDC_FEDERATION}, {@value #FILE_BROWSER_THROUGH_VC}; both off
 * unless set). The restriction of sign-in while the subscription is not in
 * order always applies: no setting turns it off, and whether it refuses a login
 * is decided by the login restriction checks of the sign-in part.
 */
public class ClientCapabilitiesServiceImpl implements ClientCapabilitiesService {
   static final String CSP_OIDC_FEDERATION = "capabilities.cspOidcFederation.enabled";
   static final String FILE_BROWSER_THROUGH_VC = "capabilities.fileBrowserDownloadUploadFromVc.enabled";

   private final ConfigurationService _configurationService;

   public ClientCapabilitiesServiceImpl(ConfigurationService configurationService) {
      _configurationService = configurationService;
   }

   @Override
   public boolean isCspOidcFederationEnabled() {
      return PropertyUtil.getBooleanProperty(_configurationService, CSP_OIDC_FEDERATION, false);
   }

   @Override
   public boolean restrictLoginForSubscription() {
      return true;
   }

   @Override
   public boolean isFileBrowserDownloadUploadFromVcEnabled() {
      return PropertyUtil.getBooleanProperty(_configurationService, FILE_BROWSER_THROUGH_VC, false);
   }
}
