package com.vmware.vsphere.client.autodeploy.connection.impl;

import com.google.common.base.Preconditions;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.autodeploy.AutoDeployService;
import com.vmware.vsphere.client.autodeploy.impl.AutoDeployServiceImpl;

/**
 * Factory for creating {@link AutoDeployService} instances.
 */
public class AutoDeployServiceFactory {

   private final CachingVmomiClientFactory _clientFactory;

   public AutoDeployServiceFactory(CachingVmomiClientFactory clientFactory) {
      _clientFactory = Preconditions.checkNotNull(clientFactory);
   }

   /**
    * Retrieves service instance associated with the given server GUID from the current HTTP
    * session.
    *
    * @param serverGuid GUID of the VC server to retrieve AutoDeploy service for.
    * @return AutoDeploy service instance.
    */
   public AutoDeployService getService(String serverGuid) {
      // Fails fast before the HTTP session or the VC service is looked up.
      Preconditions.checkNotNull(serverGuid, "VC server GUID is null when retrieving AutoDeploy service.");
      VcService vcService = VimSessionUtil.getService(serverGuid);
      // The client ID from the current HTTP session scopes the cached Vmomi clients, so each
      // client session gets its own connection per VC.
      String clientId = SessionUtil.getClientId(SessionUtil.getHttpSession());
      return getService(vcService, clientId);
   }

   /**
    * Creates a service instance for the given {@link VcService}, using the cached Vmomi client
    * or a newly created one.
    *
    * @param vcService VC service to retrieve AutoDeploy service for.
    * @param clientId Client ID.
    * @return AutoDeploy service instance.
    */
   public AutoDeployService getService(VcService vcService, String clientId) {
      Client vmomiClient = _clientFactory.getClient(vcService, clientId);
      // A new service wrapper is built on every call. Only the underlying Vmomi client is shared
      // through the cache.
      return new AutoDeployServiceImpl(vmomiClient, vcService.getServiceGuid());
   }
}
