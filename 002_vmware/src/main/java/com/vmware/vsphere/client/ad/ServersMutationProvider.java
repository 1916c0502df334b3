/*
 * Applies an Active Directory change to a server. apply chooses a join when the spec names a
 * domain and a leave otherwise. Each path calls the service and wraps the outcome in a new
 * OperationResult whose entity is the given URI. A failure is caught and stored in the result's
 * error field rather than thrown, so callers must check error.
 */
package com.vmware.vsphere.client.ad;

import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.vim.activedirectory.ActiveDirectoryService;

import java.net.URI;

public class ServersMutationProvider implements MutationProvider {
   
   private static String LOCALHOST = "localhost";
   
   private final ActiveDirectoryService _activeDirectoryService;

   public ServersMutationProvider(ActiveDirectoryService activeDirectoryService) {
      _activeDirectoryService = activeDirectoryService;
   }

   public OperationResult apply(URI serverUri, ServerActiveDirectorySpec adSpec) {
      OperationResult result = null;

      // A null or empty domain, for example "", routes to leave, which sends only the username and
      // password.
      if (!StringUtil.isNullOrEmpty(adSpec.domain)) {
         result = joinActiveDirectory(serverUri, adSpec);
      } else {
         result = leaveActiveDirectory(serverUri, adSpec);
      }

      return result;
   }
   
   private OperationResult joinActiveDirectory(URI serverUri,  ServerActiveDirectorySpec adSpec) {
      OperationResult result = new OperationResult();
      result.entity = serverUri;

      try {
    	  // The host passed is always the fixed LOCALHOST value; serverUri only labels the result.
    	  _activeDirectoryService.joinActiveDirectory(LOCALHOST, adSpec.domain, adSpec.username, adSpec.password, adSpec.organizationalUnit);
      } catch (Exception e) {
         result.error = e;
      }

      return result;
   }
   
   private OperationResult leaveActiveDirectory(URI serverUri, ServerActiveDirectorySpec adSpec) {
      OperationResult result = new OperationResult();
      result.entity = serverUri;

      try {
    	  _activeDirectoryService.leaveActiveDirectory(LOCALHOST, adSpec.username, adSpec.password);
      } catch (Exception e) {
         result.error = e;
      }

      return result;
   }
}
