/*
 * Decides whether SSO login runs by reading the "sso.enabled" property; a missing configuration
 * service or missing property counts as enabled.
 */
package com.vmware.vsphere.client.security.sso;

import com.vmware.vise.util.client.configuration.ConfigurationService;

public class SsoEnablementChecker {
   private static final String SSO_ENABLED_PROPERTY = "sso.enabled";

   private ConfigurationService _configurationService;

   public SsoEnablementChecker(
         ConfigurationService configurationService) {

      _configurationService = configurationService;
   }

   /**
    * Only "true" in any letter case, or no value, enables SSO; any other value, such as "yes" or
    * "1", disables it.
    */
   boolean isSsoEnabled() {

      String ssoEnabled = null;

      if (_configurationService != null) {
         ssoEnabled = _configurationService.getProperty(SSO_ENABLED_PROPERTY);
      }
      // default is TRUE
      return ssoEnabled == null || ssoEnabled.equalsIgnoreCase("TRUE");
   }
}
