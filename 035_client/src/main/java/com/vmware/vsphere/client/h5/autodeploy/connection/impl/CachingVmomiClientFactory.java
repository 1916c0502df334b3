package com.vmware.vsphere.client.h5.autodeploy.connection.impl;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vise.security.ClientSessionEndListener;
import com.vmware.vise.util.client.configuration.ConfigurationService;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.h5.autodeploy.connection.EndpointLocator;
import com.vmware.vsphere.client.h5.autodeploy.connection.http.HttpClientConfigFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CachingVmomiClientFactory extends VmomiClientFactory implements ClientSessionEndListener {
   private static final Log _logger = LogFactory.getLog(CachingVmomiClientFactory.class);

   private final long CACHE_MAX_SIZE = 1000;
   private final long EXPIRE_INTERVAL_MS = 10 * 60 * 1000; // 10 minutes

   // Vmomi clients per VC service guid, keyed by the transient clientId
   private final LoadingCache<String, ConcurrentMap<String, Client>> clientsCache = CacheBuilder
         .newBuilder()
         // only keep X entries in memory
         .maximumSize(CACHE_MAX_SIZE)
         // expire entries after EXPIRE_INTERVAL of access
         .expireAfterAccess(EXPIRE_INTERVAL_MS, TimeUnit.MILLISECONDS)
         // for statistics
         .recordStats()
         .removalListener(new RemovalListener<String, ConcurrentMap<String, Client>>() {
            @Override
            public void onRemoval(RemovalNotification<String, ConcurrentMap<String, Client>> removal) {
               // shutdown stale clients
               for (Client client : removal.getValue().values()) {
                  client.shutdown();
               }
            }
         })
         .build(new CacheLoader<String, ConcurrentMap<String, Client>>() {
            @Override
            public ConcurrentMap<String, Client> load(String clientId) {
               return new ConcurrentHashMap<String, Client>();
            }
         });

   public CachingVmomiClientFactory(EndpointLocator endpointLocator,
         Map<Class<?>, Class<?>> versionClassMap, Class<?> defaultVersionClass,
         Class<?> olderVcVersionClass, Class<?> latestUnstableVersionClass,
         HttpClientConfigFactory httpClientConfig, ConfigurationService configurationService) {
      super(endpointLocator, versionClassMap, defaultVersionClass, olderVcVersionClass,
            latestUnstableVersionClass, httpClientConfig, configurationService);
   }

   /**
    * Returns vmomi client for specified VC service and client Id.
    *
    * If there is no client for the given VC the method will create one and add
    * it to the client cache.
    *
    * @param vcService
    * @param clientId
    * @return the cached vmomi client for the VC service
    */
   public Client getClient(VcService vcService, String clientId) {
      // get vcService guid
      String serverGuid = vcService.getServiceGuid();

      // get cached clients for given clientId
      ConcurrentMap<String, Client> clientsPerServiceMap =
            clientsCache.getUnchecked(clientId);

      // try retrieve the existing vmomi client for the running VC server
      Client client = clientsPerServiceMap.get(serverGuid);
      if (client == null) {
         // create a new vmomi client
         Client newVmomiClient = super.createClient(vcService);

         // put if does not exist
         client = clientsPerServiceMap.putIfAbsent(serverGuid, newVmomiClient);
         if (client == null) {
            client = clientsPerServiceMap.get(serverGuid);
         } else {
            newVmomiClient.shutdown();
         }
      }

      _logger.debug(clientsCache.stats().toString());

      return client;
   }

   /*
    * Invalidates cache on session end
    * @see com.vmware.vise.security.ClientSessionEndListener#sessionEnded
    */
   @Override
   public void sessionEnded(String clientId) {

      clientsCache.invalidate(clientId);

   }


}
