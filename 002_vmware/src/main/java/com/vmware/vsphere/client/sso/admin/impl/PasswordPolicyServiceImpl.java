/*
 * Reads and replaces the SSO server's password policy through the configuration management service
 * of the current HTTP session's admin connection. Both operations log a failure and rethrow the
 * result of transformBackendException, so callers get the exception form chosen by the injected
 * transformer.
 */
package com.vmware.vsphere.client.sso.admin.impl;

import com.vmware.vim.binding.sso.admin.ConfigurationManagementService;
import com.vmware.vim.binding.sso.admin.PasswordPolicy;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.security.sso.SsoService;
import com.vmware.vise.vim.security.sso.exception.SsoServiceException;
import com.vmware.vsphere.client.sso.admin.PasswordPolicyService;
import com.vmware.vsphere.client.sso.admin.exception.BackendExceptionTransformer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The password policy of the SSO server, read and written through its configuration management
 * service with the session's admin connection.
 */
public class PasswordPolicyServiceImpl extends AdminServiceBase implements PasswordPolicyService {

   private final static Log _logger = LogFactory.getLog(PasswordPolicyServiceImpl.class);

   public PasswordPolicyServiceImpl(SsoService ssoAdminService,
         BackendExceptionTransformer transformer) {
      super(ssoAdminService, transformer);
   }

   @Override
   public PasswordPolicy getPasswordPolicy() throws Exception {
      try {
         // The service lookup happens inside the try, so lookup failures and backend failures take
         // the same logging and transformation path.
         return getConfigService().getPasswordPolicy();
      } catch (Exception e) {
         _logger.error("Unable to get password policy", e);
         throw transformBackendException(e);
      }
   }

   @Override
   public void updatePasswordPolicy(PasswordPolicy policy) throws Exception {
      // Rejected up front with an IllegalArgumentException, so no null policy ever reaches the
      // backend.
      if (policy == null) {
         throw new IllegalArgumentException("policy");
      }
      try {
         getConfigService().updatePasswordPolicy(policy);
      } catch (Exception e) {
         _logger.error("Unable to update password policy", e);
         throw transformBackendException(e);
      }
   }

   /**
    * Looked up per call, not stored, because the admin service belongs to the HTTP session current
    * at the time of the call.
    */
   private ConfigurationManagementService getConfigService() throws SsoServiceException {
      return getAdminService(SessionUtil.getHttpSession())
            .getConfigurationManagementService();
   }
}
