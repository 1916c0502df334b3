package com.vmware.vsphere.client.autodeploy.connection.impl;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vise.security.ClientSessionEndListener;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.autodeploy.connection.EndpointLocator;
import com.vmware.vsphere.client.autodeploy.connection.http.HttpClientConfigFactory;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A caching {@link VmomiClientFactory} that creates and locates Vmomi clients. The clients are
 * stored per vCenter Server in AutoDeploy client session. All clients created by this factory will
 * have the version in the namespace where the specified version class is found.
 * This client factory is optimized for user with limited number of active sessions. If the limit is
 * reached any requested client will be created as the oldest clients are removed.
 */
public class CachingVmomiClientFactory extends VmomiClientFactory
      implements ClientSessionEndListener {

   private final static Log _logger = LogFactory.getLog(CachingVmomiClientFactory.class);

   /**
    * Counts client IDs (sessions), not Vmomi clients, since one entry may hold a client per VC.
    * Past 1000 entries older sessions are evicted and their clients shut down.
    */
   private final long CACHE_MAX_SIZE = 1000;
   /**
    * 600000 ms is ten minutes without access to a session's entry before it expires.
    */
   private final long EXPIRE_INTERVAL_MS = 600000;
   // Cache key is the client id of AutoDeploy client; each value is a map consisted of VC's
   // GUID and the Vmomi client created for it.
   private final LoadingCache<String, ConcurrentMap<String, Client>> clientsCache = CacheBuilder
         .newBuilder().maximumSize(CACHE_MAX_SIZE)
         .expireAfterAccess(EXPIRE_INTERVAL_MS, TimeUnit.MILLISECONDS).recordStats()
         .removalListener(new RemovalListener<String, ConcurrentMap<String, Client>>() {
            @Override
            public void onRemoval(
                  RemovalNotification<String, ConcurrentMap<String, Client>> removal) {
               // Runs on size eviction, expiry and explicit invalidation alike, so every client in
               // the removed session map is shut down.
               for (Client client : removal.getValue().values()) {
                  client.shutdown();
               }
            }
         }).build(new CacheLoader<String, ConcurrentMap<String, Client>>() {
            @Override
            public ConcurrentMap<String, Client> load(String clientId) {
               // Each new session starts with an empty map. Clients are added lazily by getClient.
               return new ConcurrentHashMap<String, Client>();
            }
         });

   public CachingVmomiClientFactory(EndpointLocator endpointLocator, Class<?> versionClass,
         HttpClientConfigFactory httpClientConfig) {
      super(endpointLocator, versionClass, httpClientConfig);
   }

   /**
    * Returns the cached Vmomi client for the given VC and client session, creating it if needed.
    */
   public Client getClient(VcService vcService, String clientId) {
      String serverGuid = vcService.getServiceGuid();
      // getUnchecked creates the session map through the loader on first use and counts as an
      // access, resetting the expiry timer.
      ConcurrentMap<String, Client> clientsPerServiceMap = clientsCache.getUnchecked(clientId);
      Client client = clientsPerServiceMap.get(serverGuid);
      if (client == null) {
         Client newClient = super.createClient(vcService);
         // Two threads can both miss and create a client. putIfAbsent keeps whichever was stored
         // first, and the other thread shuts down its own copy so no extra connection stays open.
         client = clientsPerServiceMap.putIfAbsent(serverGuid, newClient);
         if (client == null) {
            client = newClient;
         } else {
            newClient.shutdown();
         }
      }
      // Stats are available only because recordStats is enabled on the builder.
      _logger.debug(clientsCache.stats().toString());
      return client;
   }

   /* (non-Javadoc)
    * @see com.vmware.vise.security.ClientSessionEndListener#sessionEnded(java.lang.String)
    */
   @Override
   public void sessionEnded(String clientId) {
      // Drops the session's entry right away. The removal listener then shuts down its clients.
      clientsCache.invalidate(clientId);
   }

}
