/*
 * Removes a trusted certificate for the "sso:ConfigurationManager" type by passing the thumbprint
 * from the removal spec to the shared configuration service. The backend's success flag goes into
 * the returned OperationResult. Any exception is logged and turned into the result's error field
 * instead of being thrown.
 */
package com.vmware.vsphere.client.sso.admin.impl;

import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.type;
import com.vmware.vise.vim.security.sso.SsoService;
import com.vmware.vsphere.client.sso.admin.model.X509RemovalSpec;
import com.vmware.vsphere.client.sso.admin.util.SsoAdminUtil;

import java.net.URI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Mutates the "ConfigurationManager" object
 */
public class ConfigurationManagerMutationProvider
      implements MutationProvider {

   private final static Log _logger = LogFactory
         .getLog(ConfigurationManagerMutationProvider.class);

   private final ConfigurationManagementServiceImpl _configManagementService;

   public ConfigurationManagerMutationProvider(
         SsoService ssoService,
         ConfigurationManagementServiceImpl configManagementService) {
      _configManagementService = configManagementService;
   }

   @type("sso:ConfigurationManager")
   public OperationResult remove(URI uri, X509RemovalSpec spec) {
      OperationResult operationResult = new OperationResult();
      try {
         // On success, result holds the backend's boolean; if an exception is caught, result stays
         // unset and error is filled instead.
         operationResult.result =
               _configManagementService
                     .deleteTrustedCertificate(spec.thumbprint);
      } catch (Exception e) {
         _logger.error("remove(URI, X509RemovalSpec)", e);
         operationResult.error =
               SsoAdminUtil.getOperationResultError(e);
      }
      return operationResult;
   }
}
