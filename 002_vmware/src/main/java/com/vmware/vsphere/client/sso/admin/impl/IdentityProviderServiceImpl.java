/*
 * Imports and exports identity provider configurations of the SSO server. Import uses the admin
 * connection that AdminServiceBase gives for the current HTTP session and hands the spec's XML to
 * the configuration management service's importSAMLMetadata. Export never touches that connection.
 * It copies the requested provider name and pairs it with the metadata URL from getSsoServerInfo.
 * Import failures are logged and always reach the caller as SsoServiceException.
 */
package com.vmware.vsphere.client.sso.admin.impl;

import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.security.sso.SsoService;
import com.vmware.vise.vim.security.sso.exception.SsoServiceException;
import com.vmware.vsphere.client.sso.admin.IdentityProviderService;
import com.vmware.vsphere.client.sso.admin.exception.BackendExceptionTransformer;
import com.vmware.vsphere.client.sso.admin.model.ExportIdentityProviderSpec;
import com.vmware.vsphere.client.sso.admin.model.ImportIdentityProviderSpec;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Identity provider configurations of the SSO server: an imported configuration is the SAML
 * metadata (XML) of an external provider; the export of a provider names the URL of the SSO
 * server's own metadata.
 */
public class IdentityProviderServiceImpl extends AdminServiceBase implements IdentityProviderService {

   private final static Log _logger = LogFactory.getLog(IdentityProviderServiceImpl.class);

   public IdentityProviderServiceImpl(SsoService ssoService,
         BackendExceptionTransformer transformer) {
      super(ssoService, transformer);
   }

   @Override
   public void importIdentityProviderConfiguration(ImportIdentityProviderSpec spec)
         throws SsoServiceException {
      // A missing spec and a spec without XML are both rejected with the same argument name,
      // before any session or backend access.
      if (spec == null || spec.xmlConfiguration == null) {
         throw new IllegalArgumentException("xmlConfiguration");
      }
      try {
         getAdminService(SessionUtil.getHttpSession()).getConfigurationManagementService()
               .importSAMLMetadata(spec.xmlConfiguration);
      } catch (SsoServiceException e) {
         _logger.error("Unable to import the identity provider configuration", e);
         throw e;
      } catch (Exception e) {
         _logger.error("Unable to import the identity provider configuration", e);
         throw new SsoServiceException(e);
      }
   }

   @Override
   public ExportIdentityProviderSpec exportIdentityProviderConfiguration(
         ExportIdentityProviderSpec spec) throws SsoServiceException {
      ExportIdentityProviderSpec result = new ExportIdentityProviderSpec();
      result.idpName = spec.idpName;
      // The URL comes from the server info, not from the requested provider, so every export names
      // the same metadata URL whatever idpName holds.
      result.metadataUrl = getSsoServerInfo().getMetadataUrl();
      return result;
   }
}
