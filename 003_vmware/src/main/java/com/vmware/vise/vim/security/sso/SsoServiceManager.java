package com.vmware.vise.vim.security.sso;

import com.vmware.vcenter.apigw.api.sso.SsoDomain;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vise.vim.commons.sso.AuthSessionUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Gives the SSO administration: of the local SSO server (no target), or of the
 * SSO server of a target object through the providers; with the current
 * user's token, or with the client's own account (solution user).
 */
public class SsoServiceManager {
   private final SsoService _ssoService;
   private final List<SsoServiceProvider> _providers;

   public SsoServiceManager(SsoService ssoService, List<SsoServiceProvider> providers) {
      _ssoService = ssoService;
      _providers = new ArrayList<SsoServiceProvider>(providers);
   }

   /**
    * @param target the object whose SSO server is wanted; null for the local one
    * @return the current user's administration
    */
   public SsoAdminService getAdminService(Object target, SsoDomain ssoDomain) throws Exception {
      if (target == null) {
         SamlToken token = AuthSessionUtil.getSsoToken();
         if (token == null) {
            throw new IllegalStateException("The session has no SSO token");
         }
         return SsoUtil.getAdminService(_ssoService.getServerInfo(), _ssoService, token);
      }
      for (SsoServiceProvider provider : _providers) {
         SsoAdminService service = provider.getAdminService((URI) target, ssoDomain);
         if (service != null) {
            return service;
         }
      }
      throw new IllegalArgumentException("No SSO server known for " + target);
   }

   /**
    * @return the client's own administration of the local SSO server
    */
   public SsoAdminService getSolutionAdminService(Object target) throws Exception {
      return SsoUtil.getAdminService(_ssoService);
   }

   public SsoAdminService getSolutionAdminService(Object target, SsoDomain ssoDomain)
         throws Exception {
      return getSolutionAdminService(target);
   }

   public SsoAdminService getSolutionAdminService(Object target,
         com.vmware.sso.tokenmgmt.SsoDomain ssoDomain) throws Exception {
      return getSolutionAdminService(target);
   }
}
