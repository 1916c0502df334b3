/*
 * Decides whether the vCenter with a given service GUID is in a cloud SSO domain. It searches the
 * linked vCenter groups registered at startup for a service with that GUID, compares
 * case-insensitively, and passes that service's SSO domain to SsoDomainHelper.
 */
package com.vmware.vsphere.client.spbm.impl.formatters;

import com.vmware.sso.tokenmgmt.SsoDomainHelper;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.VcService;

public class VcEnvironmentChecker {
   public boolean isCloud(String vcGuid) {
      LinkedVcGroupRegistry vcGroupRegistry = VimSessionUtil
            .getLinkedVcGroupRegistry();

      LinkedVcGroup[] linkedVcGroups = vcGroupRegistry.getUtils()
            .getStartupLinkedVcGroups();
      // With no registered groups the GUID cannot be found, so the answer defaults to false.
      if (linkedVcGroups == null) {
         return false;
      }

      boolean isCloud = false;

      for (LinkedVcGroup linkedVcGroup : linkedVcGroups) {
         for (VcService vcService : linkedVcGroup.getVcServices()) {
            if (vcService.getServiceGuid().equalsIgnoreCase(vcGuid)) {
               isCloud = SsoDomainHelper.isCloud(vcService.getSsoDomain());
               break;
            }
         }
      }

      return isCloud;
   }
}
