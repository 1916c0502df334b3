/*
 * Returns the TLS certificate of a Supervisor cluster's management endpoint and keeps it in a
 * Guava LoadingCache keyed by vCenter GUID and cluster ID. On a cache miss, the loader calls the
 * namespace-management Clusters API against that vCenter with the ID "clusterId:vcGuid". Any
 * failure is logged and reported as null. Guava does not store failed loads, so the next call
 * tries again. Invalidation drops one entry so the next lookup fetches a fresh certificate. Size
 * and expiry come from the injected CacheBuilder.
 */
package com.vmware.vsphere.client.rest.internal.impl;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.vmware.vapi.bindings.client.InvocationConfig;
import com.vmware.vcenter.namespace_management.Clusters;
import com.vmware.vcenter.namespace_management.ClustersTypes;
import com.vmware.vise.vim.vapi.util.VapiUtil;
import com.vmware.vsphere.client.rest.internal.SupervisorClusterCertificateLookup;

import java.util.Objects;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SupervisorClusterCertificateLookupImpl implements SupervisorClusterCertificateLookup {
   @Override
   public String retrieveCertificate(final String vcGuid, final String clusterId) {
      SupervisorClusterData requestData = new SupervisorClusterData(vcGuid, clusterId);

      try {
         _log.info(String.format("Retrieving certificate for WCP cluster %s",
               requestData.toVapiClusterId()));

         // On a miss, Guava runs the loader below; concurrent calls for the same key wait for that
         // one load.
         return _certificateCache.get(requestData);
      } catch (Exception e) {
         _log.error(String.format("Could not retrieve the certificate for WCP cluster '%s'.",
               requestData.toVapiClusterId()),
               e);
         return null;
      }
   }

   @Override
   public void invalidateCachedCertificate(final String vcGuid, final String clusterId) {
      // Invalidating a key that is not cached does nothing.
      _certificateCache.invalidate(new SupervisorClusterData(vcGuid, clusterId));
   }

   /**
    * Cache loader, told apart from the public method only by its parameter type.
    */
   private String retrieveCertificate(final SupervisorClusterData requestData) {
      _log.info(String.format(
            "Certificate for WCP cluster %s not available in the local cache, will retrieve it.",
            requestData.toVapiClusterId()));

      // For example, cluster "domain-c8" on vCenter "abc" becomes "domain-c8:abc".
      String vapiClusterId = requestData.toVapiClusterId();
      InvocationConfig invocationCfg = VapiUtil.newInvocationConfig(requestData.vcGuid);
      ClustersTypes.Info info = _wcpClusterApi.get(vapiClusterId, invocationCfg);

      if (info == null) {
         throw new RuntimeException(vapiClusterId + " is not a WCP cluster.");
      }

      // A null certificate also fails the load, since Guava rejects null from a loader, so the
      // public method returns null without caching.
      return info.getTlsManagementEndpointCertificate();
   }

   public SupervisorClusterCertificateLookupImpl(
         final Clusters wcpClusterApi,
         final CacheBuilder<Object, Object> cacheBuilder) {
      _wcpClusterApi = wcpClusterApi;
      _certificateCache = cacheBuilder
            .build(new CacheLoader<SupervisorClusterData, String>() {
               @Override
               public String load(SupervisorClusterData certificateRequestData) {
                  return retrieveCertificate(certificateRequestData);
               }
            });
   }

   private static Log _log = LogFactory.getLog(SupervisorClusterCertificateLookupImpl.class);

   private final Clusters _wcpClusterApi;
   private final LoadingCache<SupervisorClusterData, String> _certificateCache;

   /**
    * Cache key; equals and hashCode both use the two fields, so equal pairs share one entry.
    */
   private static class SupervisorClusterData {
      public final String vcGuid;
      public final String clusterId;

      public SupervisorClusterData(final String vcGuid, final String clusterId) {
         this.vcGuid = vcGuid;
         this.clusterId = clusterId;
      }

      public String toVapiClusterId() {
         return clusterId + ":" + vcGuid;
      }

      @Override
      public boolean equals(Object o) {
         if (this == o)
            return true;
         if (!(o instanceof SupervisorClusterData))
            return false;
         SupervisorClusterData that = (SupervisorClusterData) o;
         return vcGuid.equals(that.vcGuid) &&
               clusterId.equals(that.clusterId);
      }

      @Override
      public int hashCode() {
         return Objects.hash(vcGuid, clusterId);
      }
   }
}
