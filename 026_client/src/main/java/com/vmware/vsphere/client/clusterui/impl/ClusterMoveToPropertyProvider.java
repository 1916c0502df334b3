package com.vmware.vsphere.client.clusterui.impl;

import com.vmware.cis.data.api.LogicalOperator;
import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.model.PropertyProvider;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/*
 * This provider returns 'true' property if the source collection of cluster moRefs can be moved to a destination.
 * The rules for allowing move are:
 * - A single cluster can always be moved.
 * - Several clusters can be moved only if they all belong to the same datacenter.
 */
public class ClusterMoveToPropertyProvider {

   private static final String DC_PROPERTY = "dc";

   private final QueryService _queryService;

   public ClusterMoveToPropertyProvider(
           final QueryServiceFactory queryServiceFactory) {
      this._queryService = queryServiceFactory.getQueryService();
   }

   /**
    * This property evaluation evaluates if we can have a "MoveTo" wizard performed upon selected clusters.
    */
   @PropertyProvider("ClusterComputeResource/isMoveToAvailable")
   public List<Boolean> getIsMoveToAvailable(
           final Collection<ManagedObjectReference> clusterRefs) {

      // if only one cluster is selected - no more validation needed.
      if (clusterRefs.size() == 1) {
         // One entry for the one input keeps the result list one-to-one with the requested
         // references.
         return Collections.singletonList(true);
      }

      // The IN filter fetches the datacenter of every selected cluster in a single query.
      final List<PropertyPredicate> filter = Collections.singletonList(new PropertyPredicate("@modelKey",
              PropertyPredicate.ComparisonOperator.IN, clusterRefs));

      final ResultSet resultSet = _queryService.select("@modelKey", DC_PROPERTY)
              .from(ClusterComputeResource.class.getSimpleName())
              .where(LogicalOperator.AND, filter).fetch();
      final boolean areClustersMoveable = areClustersMoveable(resultSet.getItems());
      // The same answer is repeated for each input. For example, three clusters in one datacenter
      // give [true, true, true], and an empty input gives an empty list.
      return new ArrayList<Boolean>(Collections.nCopies(clusterRefs.size(), areClustersMoveable));
   }



   /*
    * Will evaluate if a collection of vim clusters are movable,
    * i.e. whether all of them belong to the same datacenter.
    */
   private boolean areClustersMoveable(final List<ResourceItem> resourceItems) {
      // An empty result falls through to true.
      if (CollectionUtils.isNotEmpty(resourceItems)) {
         final ManagedObjectReference firstElementOwner = (ManagedObjectReference) resourceItems.get(0)
                 .get(DC_PROPERTY);
         // A first cluster with no datacenter makes the whole selection unmovable.
         if (firstElementOwner == null) {
            return false;
         }
         // Comparing each later item only with the first is enough, because all being equal to it
         // means all share one datacenter.
         for (int i = 1; i < resourceItems.size(); i++) {
            final ResourceItem current = resourceItems.get(i);
            if (!firstElementOwner.equals(current.get(DC_PROPERTY))) {
               return false;
            }
         }
      }
      return true;
   }
}
