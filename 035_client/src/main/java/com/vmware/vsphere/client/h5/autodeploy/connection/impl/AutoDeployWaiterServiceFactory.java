/*
 * Caches one AutoDeployWaiterService per vCenter GUID and login session in a map stored through
 * SessionUtil under AUTODEPLOY_WAITER_SERVICE_MAP. On a cache hit the stored service is returned
 * as is. On a miss it fetches the server's Auto Deploy capabilities and asks the EndpointLocator
 * for the waiter endpoint. It then builds a service carrying the capability's API-hardening flag
 * and stores it for later calls.
 */
package com.vmware.vsphere.client.h5.autodeploy.connection.impl;

import com.vmware.vim.binding.rbd.Capabilities;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.h5.autodeploy.capability.AutodeployCapability;
import com.vmware.vsphere.client.h5.autodeploy.connection.EndpointLocator;

import java.net.URI;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class AutoDeployWaiterServiceFactory {
   private static final String AUTODEPLOY_WAITER_SERVICE_MAP =
         "com.vmware.vsphere.client.h5.autodeploy.connection.impl.AUTODEPLOY_WAITER_SERVICE_MAP";

   private final EndpointLocator _endpointLocator;
   private final AutodeployCapability _autodeployCapability;

   public AutoDeployWaiterServiceFactory(EndpointLocator endpointLocator, AutodeployCapability autodeployCapability) {
      _endpointLocator = endpointLocator;
      _autodeployCapability = autodeployCapability;
   }

   public AutoDeployWaiterService getService(String serverGuid) {
      VcService vcService = VimSessionUtil.getService(serverGuid);
      // Check if AutodeployWaiterService already exist
      ConcurrentMap<String, AutoDeployWaiterService> waiterServiceMap = getAutoDeployWaiterServiceMap();
      // The session cookie is part of the key, so a new login yields a new service bound to the
      // current connection. For example, "guid:cookieA" and "guid:cookieB" are separate entries.
      String serviceKey = serverGuid + ":" + vcService.getConnectionInfo().getSessionCookie();
      // instanceof is also false for a null value, so such an entry falls through to creation.
      if (waiterServiceMap.containsKey(serviceKey)
            && waiterServiceMap.get(serviceKey) instanceof AutoDeployWaiterService) {
         return waiterServiceMap.get(serviceKey);
      }
      // Create new AutodeployWaiterService
      Capabilities autodeployCapabilitiesMap =
            _autodeployCapability.getAutodeployCapabilities(serverGuid);
      // A null URI here makes the AutoDeployWaiterService constructor throw a NullPointerException
      // before anything is cached.
      URI waiterServiceUri = _endpointLocator.getEndpoint(vcService);
      AutoDeployWaiterService autoDeployWaiterService =
            new AutoDeployWaiterService(waiterServiceUri, vcService, autodeployCapabilitiesMap.restApiHardening);
      // put overwrites, so when two threads miss at once, each builds a service and the last one
      // stored stays.
      waiterServiceMap.put(serviceKey, autoDeployWaiterService);
      return autoDeployWaiterService;
   }

   @SuppressWarnings("unchecked")
   private static synchronized ConcurrentMap<String, AutoDeployWaiterService> getAutoDeployWaiterServiceMap() {
      ConcurrentMap<String, AutoDeployWaiterService> serviceMap =
            (ConcurrentMap<String, AutoDeployWaiterService>) SessionUtil
                  .getData(AUTODEPLOY_WAITER_SERVICE_MAP);
      if (serviceMap == null) {
         SessionUtil.setData(AUTODEPLOY_WAITER_SERVICE_MAP, new ConcurrentHashMap());
         serviceMap =
               (ConcurrentMap<String, AutoDeployWaiterService>) SessionUtil
                     .getData(AUTODEPLOY_WAITER_SERVICE_MAP);
      }
      return serviceMap;
   }
}
