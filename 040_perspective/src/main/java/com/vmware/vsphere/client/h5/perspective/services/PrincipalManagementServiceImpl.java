/*
 * Expands an assignee into itself plus all its nested parent groups by querying the local SSO
 * domain's principal discovery service, normalizing each name through PerspectiveUtil. A malformed
 * assignee throws, while any failure reaching the admin or discovery service falls back to a
 * one-element array with only the normalized assignee.
 */
package com.vmware.vsphere.client.h5.perspective.services;

import com.vmware.sso.tokenmgmt.SsoDomain;
import com.vmware.vim.binding.sso.PrincipalId;
import com.vmware.vim.binding.sso.admin.Group;
import com.vmware.vim.binding.sso.admin.PrincipalDiscoveryService;
import com.vmware.vise.vim.security.sso.SsoAdminService;
import com.vmware.vise.vim.security.sso.SsoServiceManager;
import com.vmware.vsphere.client.h5.perspective.util.PerspectiveUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PrincipalManagementServiceImpl implements PrincipalManagementService {

   private static final Log logger = LogFactory.getLog(PrincipalManagementServiceImpl.class);

   private final SsoServiceManager ssoServiceManager;

   PrincipalManagementServiceImpl(SsoServiceManager ssoServiceManager) {
      this.ssoServiceManager = ssoServiceManager;
   }

   @Override
   public String[] findNestedParentGroups(String assignee) {
      PrincipalId principalId = PerspectiveUtil.toPrincipalId(assignee);

      // Validation runs before any SSO call, so a malformed assignee fails with
      // IllegalArgumentException instead of falling back.
      if (principalId == null) {
         throw new IllegalArgumentException(String.format("Invalid principal: '%s'", assignee));
      }

      String normalizedAssignee = PerspectiveUtil.normalizeAssignee(assignee);

      try {
         SsoAdminService ssoAdminService = ssoServiceManager.getSolutionAdminService(null, SsoDomain.getLocal());

         // A null service is handled like a failure: logged, not thrown.
         if (ssoAdminService == null) {
            logger.error("Cannot obtain the SsoAdminService.");
            return new String[] { normalizedAssignee };
         }
         try {
            PrincipalDiscoveryService principalDiscoveryService = ssoAdminService.getPrincipalDiscoveryService();

            // This exception is caught by the inner catch below, which returns only the normalized
            // assignee.
            if (principalDiscoveryService == null) {
               throw new IllegalStateException("Cannot obtain PrincipalDiscoveryService.");
            }

            Group[] parentGroups = principalDiscoveryService.findNestedParentGroups(principalId);
            // Slot 0 holds the assignee itself, so two parent groups give three entries.
            String[] assignees = new String[parentGroups.length + 1];
            assignees[0] = normalizedAssignee;

            // Index i reads parentGroups[i - 1] because of that slot-0 offset.
            for (int i = 1; i < assignees.length; i++) {
               assignees[i] = PerspectiveUtil.normalizeAssignee(PerspectiveUtil.toString(parentGroups[i - 1].getId()));
            }
            return assignees;
         } catch (Exception e) { // If the principal does not exist.
            logger.error(e);
            return new String[] { normalizedAssignee };
         }
      } catch (Exception e) {
         // Covers failures while obtaining the admin service, with the same single-assignee
         // fallback.
         logger.error("Cannot obtain the SsoAdminService.", e);
         return new String[] { normalizedAssignee };
      }
   }
}
