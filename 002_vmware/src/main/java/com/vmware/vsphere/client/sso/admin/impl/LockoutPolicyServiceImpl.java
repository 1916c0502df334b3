/*
 * Reads and replaces the SSO server's lockout policy through the configuration management service
 * of the admin connection tied to the current HTTP session. Each call looks that service up anew.
 * Any failure is logged and then passed through transformBackendException from AdminServiceBase,
 * so callers see the transformed exception, not the raw backend one.
 */
package com.vmware.vsphere.client.sso.admin.impl;

import com.vmware.vim.binding.sso.admin.ConfigurationManagementService;
import com.vmware.vim.binding.sso.admin.LockoutPolicy;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.security.sso.SsoService;
import com.vmware.vise.vim.security.sso.exception.SsoServiceException;
import com.vmware.vsphere.client.sso.admin.LockoutPolicyService;
import com.vmware.vsphere.client.sso.admin.exception.BackendExceptionTransformer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The lockout policy of the SSO server, read and written through its configuration management
 * service with the session's admin connection.
 */
public class LockoutPolicyServiceImpl extends AdminServiceBase implements LockoutPolicyService {

   private final static Log _logger = LogFactory.getLog(LockoutPolicyServiceImpl.class);

   public LockoutPolicyServiceImpl(SsoService ssoAdminService,
         BackendExceptionTransformer transformer) {
      super(ssoAdminService, transformer);
   }

   @Override
   public LockoutPolicy getLockoutPolicy() throws Exception {
      try {
         // The service lookup sits inside the try, so a failure to reach the session's admin
         // service is logged and transformed like a backend error.
         return getConfigService().getLockoutPolicy();
      } catch (Exception e) {
         _logger.error("Unable to get lockout policy", e);
         throw transformBackendException(e);
      }
   }

   @Override
   public void updateLockoutPolicy(LockoutPolicy policy) throws Exception {
      // A null policy is refused before the session or the backend is consulted.
      if (policy == null) {
         throw new IllegalArgumentException("policy");
      }
      try {
         getConfigService().updateLockoutPolicy(policy);
      } catch (Exception e) {
         _logger.error("Unable to update lockout policy", e);
         throw transformBackendException(e);
      }
   }

   /**
    * Resolved on every call from whatever session SessionUtil reports as current; this instance
    * caches nothing between calls.
    */
   private ConfigurationManagementService getConfigService() throws SsoServiceException {
      return getAdminService(SessionUtil.getHttpSession())
            .getConfigurationManagementService();
   }
}
