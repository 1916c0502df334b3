/*
 * Supplies two properties of "sso:ConfigurationManager" to data queries by delegating to the
 * shared configuration service. trustedCertificates yields the backend's certificate strings as
 * they are. stsSigningCertificates yields decoded X509Spec chains, one inner list per chain. Both
 * go through the admin service tied to the current HTTP session, and exceptions pass straight to
 * the caller.
 */
package com.vmware.vsphere.client.sso.admin.impl;

import com.vmware.vim.binding.sso.fault.InvalidCredentials;
import com.vmware.vise.data.ModelMetadata;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.vim.security.certificates.X509Spec;
import com.vmware.vise.vim.security.sso.SsoService;
import com.vmware.vise.vim.security.sso.exception.SsoServiceException;

import java.net.URI;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConfigurationManagerPropertyProvider implements
      PropertyProviderBean {

   private final static Log _logger = LogFactory
         .getLog(ConfigurationManagerPropertyProvider.class);

   private ConfigurationManagementServiceImpl _configurationManagementService;

   public ConfigurationManagerPropertyProvider(
         SsoService ssoService,
         ConfigurationManagementServiceImpl configurationManagementService) {
      _logger.debug("instantiated");
      _configurationManagementService = configurationManagementService;
   }

   /**
    * The strings are returned undecoded, unlike stsSigningCertificates, which yields parsed
    * X509Spec objects.
    */
   @ModelMetadata(type = "sso:ConfigurationManager", property = "trustedCertificates")
   public String[] getTrustedCertificates(URI uri)
         throws InvalidCredentials, SsoServiceException {
      return _configurationManagementService
            .getTrustedCertificates();
   }

   /**
    * Because this delegates to getKnownCertificateChains, backend faults arrive already
    * transformed, and encoding failures arrive as SsoServiceException.
    */
   @ModelMetadata(type = "sso:ConfigurationManager", property = "stsSigningCertificates")
   public List<List<X509Spec>> getStsSigningCertificates(URI uri)
         throws Exception {
      return _configurationManagementService
            .getKnownCertificateChains();
   }
}
