package com.vmware.vsphere.client.h5.storage.impl;

import com.vmware.cis.data.api.LogicalOperator;
import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.model.PropertyProvider;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Decides whether "move to" is offered for a selection of datastores.
 */
public class DatastoreMoveToPropertyProvider {
   private static final String DC_PROPERTY = "dc";   
   private static final String TYPE_PROPERTY = "summary.type";

   private final QueryService queryService;

   public DatastoreMoveToPropertyProvider(QueryServiceFactory queryServiceFactory) {
      queryService = queryServiceFactory.getQueryService();
   }

   @PropertyProvider("Datastore/isMoveToAvailable")
   public List<Boolean> getIsMoveToAvailable(
         Collection<ManagedObjectReference> datastoreRefs) {
      
      // A single datastore always gets true without running a query.
      if(datastoreRefs.size() == 1) {
         return Collections.singletonList(true);
      }
      
      List<PropertyPredicate> filter = new ArrayList<>();
      // Restricts the query to the requested datastores by their model keys.
      filter.add(new PropertyPredicate("@modelKey", PropertyPredicate.ComparisonOperator.IN, datastoreRefs));

      ResultSet resultSet = queryService
         .select("@modelKey", DC_PROPERTY, TYPE_PROPERTY)
         .from(Datastore.class.getSimpleName())
         .where(LogicalOperator.AND, filter)
         .fetch();

      boolean areDatastoresHomogenous = areDatastoresHomogenous(resultSet.getItems());

      // Every datastore gets the same answer, so the list has one entry per input reference in any
      // order. An empty input gives an empty list.
      return new ArrayList<Boolean>(
            Collections.nCopies(datastoreRefs.size(), areDatastoresHomogenous));
   }

   /**
    * Checks if the provided datastores are homogenous.
    * For the datastores to be homogenous they have to satisfy 2 conditions:
    * 1. All of them have to be from the same Datacenter.
    * 2. All of them have to be of the same type (vmfs - local vmfs, nfs etc.)
    */
   private boolean areDatastoresHomogenous(final List<ResourceItem> resourceItems) {
      // If the resourceItems list is empty the datastores will be homogenous, as
      // the condition is false for each and every report item here, because it
      // does not contain any elements
      if (CollectionUtils.isNotEmpty(resourceItems)) {
         // Retrieve fields
         ManagedObjectReference firstElementDatacenter = (ManagedObjectReference) resourceItems.get(0).get(DC_PROPERTY);
         String firstElementType = (String) resourceItems.get(0).get(TYPE_PROPERTY);
         
         // If the compared properties are null, the datastores are not homogenous
         if (firstElementDatacenter == null || firstElementType == null) {
            return false;
         }
         
         // Starts at 1 because each later item is compared against the first. If all match the
         // first, they all match each other.
         for (int i = 1; i < resourceItems.size(); i++) {
            ResourceItem current = resourceItems.get(i);
            // Compare with the rest of the items
            boolean isDatacenterSame = firstElementDatacenter.equals(current.get(DC_PROPERTY));
            
            // A missing datacenter or type on a later item makes equals return false, so it also
            // counts as not homogeneous.
            boolean isTypeSame = firstElementType.equals(current.get(TYPE_PROPERTY));
            if (!isDatacenterSame || !isTypeSame) {
               return false;
            }
         }
      }
      return true;
   }
}
