/*
 * Hands out one AutoDeployService per vCenter service GUID, built on the vmomi client that
 * CachingVmomiClientFactory holds for the caller's client id. The GUID-only overload resolves the
 * VcService and the client id from the current HTTP session, then delegates to the VcService
 * overload. That overload keeps the services in a map stored through SessionUtil under
 * AUTODEPLOY_SERVICE_MAP. A cached service is reused only while its client is the very instance
 * the client factory returns now; otherwise a new AutoDeployServiceImpl replaces it.
 */
package com.vmware.vsphere.client.h5.autodeploy.connection.impl;

import com.google.common.base.Preconditions;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.h5.autodeploy.AutoDeployService;
import com.vmware.vsphere.client.h5.autodeploy.impl.AutoDeployServiceImpl;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class AutoDeployServiceFactory {
   private static final String AUTODEPLOY_SERVICE_MAP =
         "com.vmware.vsphere.client.h5.autodeploy.connection.impl.AUTODEPLOY_SERVICE_MAP";

   private final CachingVmomiClientFactory _clientFactory;

   public AutoDeployServiceFactory(CachingVmomiClientFactory clientFactory) {
      _clientFactory = Preconditions.checkNotNull(clientFactory);
   }

   public AutoDeployService getService(String serverGuid) {
      Preconditions.checkNotNull(serverGuid,
            "VC server GUID is null when retrieving AutoDeploy service.");
      VcService vcService = VimSessionUtil.getService(serverGuid);
      String clientId = SessionUtil.getClientId(SessionUtil.getHttpSession());
      return this.getService(vcService, clientId);
   }

   public AutoDeployService getService(VcService vcService, String clientId) {
      Client vmomiClient = _clientFactory.getClient(vcService, clientId);
      String serviceKey = vcService.getServiceGuid();
      ConcurrentMap<String, AutoDeployService> autoDeployServiceCache = getAutodeployServiceMap();
      AutoDeployServiceImpl service = null;
      Object serviceObj = autoDeployServiceCache.get(serviceKey);
      if (serviceObj instanceof AutoDeployServiceImpl) {
         service = (AutoDeployServiceImpl) serviceObj;
      }

      // Reference comparison on purpose: after the client cache drops an entry (ten minutes
      // without access, size eviction or sessionEnded), it shuts those clients down and getClient
      // builds a new instance, so a service holding the old client is replaced here. A missing
      // entry, or a value that is not an AutoDeployServiceImpl, also leads to a fresh service.
      if (service == null || service.getClient() != vmomiClient) {
         autoDeployServiceCache.put(serviceKey,
               new AutoDeployServiceImpl(vmomiClient, vcService.getServiceGuid()));
      }
      return autoDeployServiceCache.get(serviceKey);
   }

   @SuppressWarnings("unchecked")
   private static synchronized ConcurrentMap<String, AutoDeployService> getAutodeployServiceMap() {
      ConcurrentMap<String, AutoDeployService> serviceMap =
            (ConcurrentMap<String, AutoDeployService>) SessionUtil
                  .getData(AUTODEPLOY_SERVICE_MAP);
      if (serviceMap == null) {
         SessionUtil.setData(AUTODEPLOY_SERVICE_MAP, new ConcurrentHashMap());
         serviceMap =
               (ConcurrentMap<String, AutoDeployService>) SessionUtil
                     .getData(AUTODEPLOY_SERVICE_MAP);
      }
      return serviceMap;
   }
}
