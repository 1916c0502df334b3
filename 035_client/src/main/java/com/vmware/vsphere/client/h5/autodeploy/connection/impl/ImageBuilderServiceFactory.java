/*
 * Gives each vCenter service GUID one ImageBuilderService wrapping the vmomi client that
 * CachingVmomiClientFactory keeps for the caller's client id. The GUID overload takes the
 * VcService and client id from the current HTTP session and forwards to the VcService overload.
 * That overload reuses a service from a map kept through SessionUtil under
 * IMAGE_BUILDER_SERVICE_MAP. The cached service is replaced by a new ImageBuilderServiceImpl
 * whenever its client is no longer the instance the client factory hands out.
 */
package com.vmware.vsphere.client.h5.autodeploy.connection.impl;

import com.google.common.base.Preconditions;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.h5.autodeploy.ImageBuilderService;
import com.vmware.vsphere.client.h5.autodeploy.impl.ImageBuilderServiceImpl;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ImageBuilderServiceFactory {
   private static final String IMAGE_BUILDER_SERVICE_MAP =
         "com.vmware.vsphere.client.h5.autodeploy.connection.impl.IMAGE_BUILDER_SERVICE_MAP";

   private final CachingVmomiClientFactory _clientFactory;

   public ImageBuilderServiceFactory(CachingVmomiClientFactory clientFactory) {
      _clientFactory = Preconditions.checkNotNull(clientFactory);
   }

   public ImageBuilderService getService(String serverGuid) {
      Preconditions.checkNotNull(serverGuid,
            "VC server GUID is null when retrieving ImageBuilder service.");
      VcService vcService = VimSessionUtil.getService(serverGuid);
      String clientId = SessionUtil.getClientId(SessionUtil.getHttpSession());
      return this.getService(vcService, clientId);
   }

   public ImageBuilderService getService(VcService vcService, String clientId) {
      // Called first so that a client expired or invalidated in the client cache is recreated
      // before the cached service is compared against it.
      Client vmomiClient = _clientFactory.getClient(vcService, clientId);
      String serviceKey = vcService.getServiceGuid();
      ConcurrentMap<String, ImageBuilderService> imageBuilderServiceCache = getImageBuilderServiceMap();
      ImageBuilderServiceImpl service = null;
      Object serviceObj = imageBuilderServiceCache.get(serviceKey);
      if (serviceObj instanceof ImageBuilderServiceImpl) {
         service = (ImageBuilderServiceImpl) serviceObj;
      }
      // Identity check: a recreated client is a new object, so the service bound to the shut-down
      // client is swapped out. An absent entry or a value of another type also triggers creation.
      if (service == null || service.getClient() != vmomiClient) {
         imageBuilderServiceCache.put(serviceKey,
               new ImageBuilderServiceImpl(vmomiClient, vcService.getServiceGuid()));
      }
      return imageBuilderServiceCache.get(serviceKey);
   }

   @SuppressWarnings("unchecked")
   private static synchronized ConcurrentMap<String, ImageBuilderService> getImageBuilderServiceMap() {
      ConcurrentMap<String, ImageBuilderService> serviceMap =
            (ConcurrentMap<String, ImageBuilderService>) SessionUtil
                  .getData(IMAGE_BUILDER_SERVICE_MAP);
      if (serviceMap == null) {
         SessionUtil.setData(IMAGE_BUILDER_SERVICE_MAP, new ConcurrentHashMap());
         serviceMap =
               (ConcurrentMap<String, ImageBuilderService>) SessionUtil
                     .getData(IMAGE_BUILDER_SERVICE_MAP);
      }
      return serviceMap;
   }
}
