/*
 * Answers the sso:RoleManager userSsoRole property with the SSO role name of a principal, falling
 * back to the principal in the current HTTP session's SAML token when none is given. Roles come
 * from the injected RoleManagementServiceImpl, and guest users that are not system users are
 * reported as ExternalGuestUser.
 */
package com.vmware.vsphere.client.sso.admin.impl;

import com.vmware.vim.binding.sso.PrincipalId;
import com.vmware.vim.binding.sso.admin.RoleManagementService;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vise.data.ModelMetadata;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.security.sso.SsoService;
import com.vmware.vsphere.client.sso.admin.SsoException;
import com.vmware.vsphere.client.sso.admin.model.SsoRole;

import java.net.URI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RoleManagerPropertyProvider implements PropertyProviderBean {
   private final static Log _logger = LogFactory.getLog(RoleManagerPropertyProvider.class);

   private final RoleManagementServiceImpl _roleManagementService;

   public RoleManagerPropertyProvider(
         SsoService ssoAdminService,
         RoleManagementServiceImpl gromoteService) {
      _logger.debug("instantiated");
      this._roleManagementService = gromoteService;
   }

   @ModelMetadata(type = "sso:RoleManager", property = "userSsoRole")
   public String getUserSsoRole(URI roleManagerUri, PrincipalId principalId) throws SsoException {
      // A null principal means the role of the logged-in user is asked for.
      if (principalId == null) {
         principalId = getLoginUserPrincipalId();
      }

      // No SAML token, or a token without a subject, yields ExternalGuestUser without calling the
      // role service.
      if (principalId == null) {
         return SsoRole.ExternalGuestUser.name();
      }

      String role = _roleManagementService.getRole(principalId);
      // A GuestUser role stays GuestUser only when isSystemUser confirms the principal; otherwise
      // it is reported as ExternalGuestUser.
      if (RoleManagementService.Role.GuestUser.name().equals(role)) {
         return _roleManagementService.isSystemUser(principalId) ? role : SsoRole.ExternalGuestUser.name();
      }

      return role;
   }

   private PrincipalId getLoginUserPrincipalId() {
      SamlToken token = VimSessionUtil.getSsoToken(SessionUtil.getHttpSession());

      if (token == null) {
         return null;
      }

      com.vmware.vim.sso.PrincipalId vimPrincipalId = token.getSubject();
      if (vimPrincipalId == null) {
         return null;
      }

      // Converts the token subject into the binding PrincipalId type the role service takes,
      // copying its name and domain.
      return new PrincipalId(vimPrincipalId.getName(), vimPrincipalId.getDomain());
   }

}
