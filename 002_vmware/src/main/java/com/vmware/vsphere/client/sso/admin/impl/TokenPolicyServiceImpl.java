/*
 * Reads and writes the SSO token policy: clock tolerance, renewal and delegation limits, and
 * maximum bearer and HoK token lifetimes. Both directions use the configuration management service
 * of the admin service bound to the current HTTP session. Its individual getters and setters are
 * mapped onto one TokenPolicySpec.
 */
package com.vmware.vsphere.client.sso.admin.impl;

import com.vmware.vim.binding.sso.admin.ConfigurationManagementService;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.security.sso.SsoService;
import com.vmware.vise.vim.security.sso.exception.SsoServiceException;
import com.vmware.vsphere.client.sso.admin.TokenPolicyService;
import com.vmware.vsphere.client.sso.admin.exception.BackendExceptionTransformer;
import com.vmware.vsphere.client.sso.admin.model.TokenPolicySpec;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TokenPolicyServiceImpl extends AdminServiceBase implements TokenPolicyService {

   private final static Log _logger = LogFactory.getLog(TokenPolicyServiceImpl.class);

   public TokenPolicyServiceImpl(SsoService ssoAdminService,
                                                    BackendExceptionTransformer transformer) {
      super(ssoAdminService, transformer);
   }

   @Override
   public TokenPolicySpec getTokenPolicy() throws Exception {
      // The config service is looked up before the try, so a failure to obtain it propagates
      // without logging or transformation.
      ConfigurationManagementService service = getConfigService();

      TokenPolicySpec spec = new TokenPolicySpec();

      try {
         spec.clockTolerance = service.getClockTolerance();
         spec.maxTokenRenewalCount = service.getRenewCount();
         spec.maxTokenDelegationCount = service.getDelegationCount();
         spec.maxBearerTokenLifetime = service.getMaximumBearerTokenLifetime();
         spec.maxHoKTokenLifetime = service.getMaximumHoKTokenLifetime();
      } catch (Exception e) {
         _logger.error("Unable to get token policy", e);
         throw transformBackendException(e);
      }

      return spec;
   }

   @Override
   public void updateTokenPolicy(TokenPolicySpec spec) throws IllegalArgumentException, Exception {
      ConfigurationManagementService service = getConfigService();

      try {
         // Validation runs inside the try, so its IllegalArgumentException also goes through
         // logging and transformBackendException.
         validateTokenPolicy(spec);
         // The setters run one at a time; if one throws, this method does not reset the values
         // already set.
         service.setClockTolerance(spec.clockTolerance);
         service.setRenewCount(spec.maxTokenRenewalCount);
         service.setDelegationCount(spec.maxTokenDelegationCount);
         service.setMaximumBearerTokenLifetime(spec.maxBearerTokenLifetime);
         service.setMaximumHoKTokenLifetime(spec.maxHoKTokenLifetime);
      } catch (Exception e) {
         _logger.error("Unable to get token policy", e);
         throw transformBackendException(e);
      }
   }

   /**
    * Checks the four limits in order and reports only the first non-positive one, with the message
    * holding that value. For example, a delegation count of 0 with a valid renewal count gives
    * Illegal non-positive value: 0.
    */
   private final void validateTokenPolicy(TokenPolicySpec spec) throws IllegalArgumentException {
      String name = null;
      if (spec.maxTokenRenewalCount <= 0) {
         name = Integer.toString(spec.maxTokenRenewalCount);
      } else if (spec.maxTokenDelegationCount <= 0) {
         name = Integer.toString(spec.maxTokenDelegationCount);
      } else if (spec.maxBearerTokenLifetime <= 0) {
         name = Long.toString(spec.maxBearerTokenLifetime);
      } else if (spec.maxHoKTokenLifetime <= 0) {
         name = Long.toString(spec.maxHoKTokenLifetime);
      }  

      if (name != null) {
         throw new IllegalArgumentException("Illegal non-positive value: " + name);
      }
   }
   
   /**
    * Fetched again on every call, so each get or update uses the session that is current at that
    * time.
    */
   private final ConfigurationManagementService getConfigService() throws SsoServiceException {
      return getAdminService(SessionUtil.getHttpSession())
         .getConfigurationManagementService();
   }
}
