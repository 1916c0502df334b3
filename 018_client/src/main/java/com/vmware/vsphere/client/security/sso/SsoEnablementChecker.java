package com.vmware.vsphere.client.security.sso;

import com.vmware.vise.util.client.configuration.ConfigurationService;

/**
 * Checks if SSO authentication is enabled.
 *
 */
public class SsoEnablementChecker {
   public static final String SSO_ENABLED_PROPERTY = "sso.enabled";

   private ConfigurationService _configurationService;

   public SsoEnablementChecker(ConfigurationService configurationService) {
      this._configurationService = configurationService;
   }

   /**
    * Returns true if SSO is enabled, i.e. the sso.enabled property
    * is not set or is set to "true".
    */
   public boolean isSsoEnabled() {
      String enabled = _configurationService.getProperty(SSO_ENABLED_PROPERTY);
      // The comparison ignores case, so "True" also enables SSO. Any other value, such as "false"
      // or "yes", disables it.
      return (enabled == null || enabled.equalsIgnoreCase("TRUE"));
   }
}
