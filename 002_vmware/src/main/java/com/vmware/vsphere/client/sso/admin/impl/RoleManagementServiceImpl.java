/*
 * Answers role questions about SSO principals. Per-principal checks go to the session's SSO admin
 * role service, while the group-based and system-user checks compare against system domains from
 * the domain management service. These check methods catch failures and answer false; only setRole
 * rethrows, after transformBackendException. getRole builds on the per-principal checks, trying
 * Administrator, then RegularUser, then falling back to GuestUser.
 */
package com.vmware.vsphere.client.sso.admin.impl;

import com.vmware.vim.binding.sso.PrincipalId;
import com.vmware.vim.binding.sso.admin.RoleManagementService.Role;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.security.sso.SsoService;
import com.vmware.vsphere.client.sso.admin.RoleManagementService;
import com.vmware.vsphere.client.sso.admin.exception.BackendExceptionTransformer;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RoleManagementServiceImpl extends AdminServiceBase implements
      RoleManagementService {

   private final IdentitySourceDomainManagementService _domainManagementService;

   private static final Log _logger = LogFactory.getLog(RoleManagementServiceImpl.class);

   public RoleManagementServiceImpl(SsoService ssoService,
         IdentitySourceDomainManagementService domainManagementService,
         BackendExceptionTransformer backendExceptionTransformer) {
      super(ssoService, backendExceptionTransformer);
      _domainManagementService = domainManagementService;
   }

   @Override
   public boolean hasAdministratorRole(PrincipalId principal) {
      try {
         return getAdminService(SessionUtil.getHttpSession())
               .getRoleManagementService().hasAdministratorRole(principal);
      } catch (Exception ex) {
         _logger.warn("RoleManagementServiceImpl.hasAdministratorRole " + ex.getMessage());
      }
      return false;
   }

   /**
    * Grants admin when any group equals "<systemDomain>\Administrators" ignoring case, so
    * "CORP\administrators" matches the system domain "CORP". The labeled break leaves both loops
    * at the first match. Any exception, including a null groups set, yields false.
    */
   @Override
   public boolean hasAdministratorRole(Set<String> groups) {
      boolean isAdmin = false;
      try {
         Set<String> systemDomains = _domainManagementService.getSystemDomains();
         check_for_admin_group: for (String domain : systemDomains) {
            String adminGroup = domain.concat("\\Administrators");
            for (String grpName : groups) {
               if (grpName.equalsIgnoreCase(adminGroup)) {
                  isAdmin = true;
                  break check_for_admin_group;
               }
            }
         }
      } catch (Exception ex) {
         isAdmin = false;
         _logger.warn("RoleManagementServiceImpl.hasAdministratorRole " + ex.getMessage());
      }
      return isAdmin;
   }

   @Override
   public boolean hasUserRole(PrincipalId principal) {
      try {
         return getAdminService(SessionUtil.getHttpSession())
               .getRoleManagementService().hasRegularUserRole(principal);
      } catch (Exception ex) {
         _logger.warn("RoleManagementServiceImpl.hasUserRole " + ex.getMessage());
      }
      return false;
   }

   @Override
   public boolean setRole(PrincipalId principal, String newRole)
         throws Exception {
      try {
         return getAdminService(SessionUtil.getHttpSession())
               .getRoleManagementService().setRole(principal, newRole);
      } catch (Exception ex) {
         _logger.error("RoleManagementServiceImpl.setRole", ex);
         throw transformBackendException(ex);
      }
   }

   /**
    * Makes at most two backend checks. Because each failure counts as false, an unreachable
    * backend makes every principal a GuestUser.
    */
   @Override
   public String getRole(PrincipalId principal) {
      if (hasAdministratorRole(principal)) {
         return Role.Administrator.name();
      }
      if (hasUserRole(principal)) {
         return Role.RegularUser.name();
      }
      return Role.GuestUser.name();
   }

   /**
    * Role names are returned in enum declaration order.
    */
   @Override
   public String[] getRoles() {
      List<String> roles = new LinkedList<String>();
      for (Role role : Role.values()) {
         roles.add(role.name());
      }
      return roles.toArray(new String[roles.size()]);
   }

   /**
    * True when the principal's domain equals a system domain, ignoring case. A null domain never
    * matches, and a failed domain lookup returns false.
    */
   public boolean isSystemUser(PrincipalId person) {
      String domainName = person.domain;
      Set<String> sysDoms;
      try {
         sysDoms = _domainManagementService.getSystemDomains();
      } catch (Exception e) {
         return false;
      }
      for (String sysDom : sysDoms) {
         if (sysDom.equalsIgnoreCase(domainName)) {
            return true;
         }
      }
      return false;
   }

}
