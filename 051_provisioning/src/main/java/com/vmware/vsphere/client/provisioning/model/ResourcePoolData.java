/*
 * Holds a resource pool's import privilege and disabled-method list alongside the shared compute
 * data, and reports whether the vApp import operation is available.
 */
package com.vmware.vsphere.client.provisioning.model;

import com.vmware.vise.vim.security.AuthorizationUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ResourcePoolData extends AnyComputeResourceData {

   public boolean hasPrivilegeToImportVapp;
   public String[] disabledMethod;

   private static final Log _logger = LogFactory.getLog(ResourcePoolData.class);

   private static final String IMPORT_VAPP_METHOD_NAME = "ImportVApp";

   private static final String VAPP_IMPORT_PRIVILEGE_NAME = "VApp.Import";

   public Boolean isImportVappAvailable() throws Exception {
      boolean isAvailable = true;

      // A null disabledMethod means nothing is disabled, so import stays available; otherwise
      // AuthorizationUtil checks the ImportVApp name against the list.
      if (disabledMethod != null) {
         isAvailable = AuthorizationUtil.isOperationAllowed(new String[] { IMPORT_VAPP_METHOD_NAME }, disabledMethod);
      }

      if (!isAvailable) {
         _logger.info(IMPORT_VAPP_METHOD_NAME + " operation is disabled!");
         return false;
      }
      return true;
   }
}
