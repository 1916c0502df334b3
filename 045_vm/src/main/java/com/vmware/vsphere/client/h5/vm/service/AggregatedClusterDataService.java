/*
 * Splits a set of context objects by the clusters behind them and condenses those clusters into
 * one AggregatedClusterData. If the objects are not clusters, a first query maps each one to its
 * "cluster" property. A second query then reads the vSAN PMem flag from those clusters. Any
 * failure on this path is logged, and the result keeps whatever fields had been set by then.
 */
package com.vmware.vsphere.client.h5.vm.service;

import com.google.common.collect.Sets;
import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.h5.vm.model.storagelocator.AggregatedClusterData;

import java.util.Arrays;
import java.util.Objects;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AggregatedClusterDataService {

   private static final Log logger = LogFactory
         .getLog(AggregatedClusterDataService.class);

   private static final String CLUSTER_PROP = "cluster";
   private static final String IS_VSAN_PMEM_ENABLED_PROP = "vsanPMemEnabled";

   private final QueryService queryService;

   public AggregatedClusterDataService(final QueryServiceFactory queryServiceFactory) {
      queryService = queryServiceFactory.getQueryService();
   }

   /**
    * Null or empty input returns the model with its default field values and makes no query.
    */
   public AggregatedClusterData queryAggregatedClusterData(final ManagedObjectReference[] contextObjects) {
      AggregatedClusterData clusterData = new AggregatedClusterData();

      if (contextObjects == null || contextObjects.length == 0) {
         return clusterData;
      }

      try {
         ManagedObjectReference[] clusterRefs = getClusterRefs(contextObjects);
         populateClusterData(clusterData, clusterRefs);
      } catch (Exception e) {
         logger.warn(String.format("Cannot compute '%s'.",
               AggregatedClusterData.class.getSimpleName()), e);
      }

      return clusterData;
   }

   private ManagedObjectReference[] getClusterRefs(final ManagedObjectReference[] contextObjects) {
      ManagedObjectReference[] clusterRefs = contextObjects;
      // Only the first element's type is checked, and its type also names the table in the query,
      // so the array is treated as all of one type.
      if (!ManagedObjectUtil.isOfType(contextObjects[0], ClusterComputeResource.class)) {
         ResultSet resultSet = queryService.select(CLUSTER_PROP)
               .from(contextObjects[0].getType())
               .where("@modelKey", PropertyPredicate.ComparisonOperator.IN,
                     Arrays.asList(contextObjects))
               .fetch();

         // Each returned item yields its cluster reference; an object that has no cluster gives a
         // null entry here.
         clusterRefs = resultSet.getItems()
               .stream()
               .map(rsItem -> (ManagedObjectReference) rsItem.get(CLUSTER_PROP))
               .toArray(ManagedObjectReference[]::new);
      }

      return clusterRefs;
   }

   private void populateClusterData(final AggregatedClusterData clusterData,
         final ManagedObjectReference[] clusterRefs) {
      // A single null cluster stops the summary, so neither the common cluster nor the PMem flag
      // is set.
      if (Arrays.stream(clusterRefs).anyMatch(Objects::isNull)) {
         return;
      }

      // For example, [c1, c1, c1] gives a set of size 1, so c1 becomes the common parent; [c1, c2]
      // gives size 2 and leaves it unset.
      if (Sets.newHashSet(clusterRefs).size() == 1) {
         clusterData.commonParentCluster = clusterRefs[0];
      }

      ResultSet resultSet = queryService.select(IS_VSAN_PMEM_ENABLED_PROP)
            .from(ClusterComputeResource.class.getSimpleName())
            .where("@modelKey", PropertyPredicate.ComparisonOperator.IN,
                  Arrays.asList(clusterRefs))
            .fetch();

      // allMatch is true for an empty result set, so no rows means PMem counts as enabled.
      clusterData.isVsanPmemEnabled = resultSet.getItems()
            .stream()
            .allMatch(rsItem -> (Boolean) rsItem.get(IS_VSAN_PMEM_ENABLED_PROP));
   }
}
