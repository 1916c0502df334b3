/*
 * Computes two StoragePod properties from the datastores reached through the datastore relation:
 * the storage type, taken from the first datastore returned, and the largest free space among
 * them. Each getter queries the data service on every call and keeps no cached state. Each getter
 * logs and returns null when given a null reference.
 */
package com.vmware.vsphere.client.dscluster.impl;

import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Datastore Cluster service property provider for SDRS
 */
public class DsClusterSerivcePropertyProvider implements PropertyProviderBean {

   private static final String DATASTORE_TYPE_PROP = "summary.type";
   private static final String DATASTORE_FREE_SPACE_PROP = "summary.freeSpace";
   private static final String DATASTORE_RELATION = "datastore";

   private static final Log _logger = LogFactory
         .getLog(DsClusterSerivcePropertyProvider.class);

   private DataService _dataService;

   public DsClusterSerivcePropertyProvider(DataService dataService) {
      _dataService = dataService;
   }

   @type(value = "StoragePod")
   public String getType(ManagedObjectReference dsClusterRef) throws Exception {
      if (dsClusterRef == null) {
         _logger.error("Null moref encountered.");
         return null;
      }

      // Get all datastore children
      PropertyValue[] types = QueryUtil.getPropertyForRelatedObjects(_dataService,
            dsClusterRef, DATASTORE_RELATION, Datastore.class.getSimpleName(),
            DATASTORE_TYPE_PROP);

      // A null or empty query result gives an empty string, not null, so an empty cluster can be
      // told apart from a missing reference.
      if(types == null || types.length == 0) {
         return "";
      }

      // Type of the first datastore
      return (String) types[0].value;
   }

   @type(value = "StoragePod")
   public Long getDsLargestFreeSpace(ManagedObjectReference dsClusterRef) throws Exception {
      if (dsClusterRef == null) {
         _logger.error("Null moref encountered.");
         return null;
      }

      // Get all datastore children
      PropertyValue[] freeSpaces = QueryUtil.getPropertyForRelatedObjects(_dataService,
            dsClusterRef, DATASTORE_RELATION, Datastore.class.getSimpleName(),
            DATASTORE_FREE_SPACE_PROP);

      // A cluster with no datastores reports zero free space rather than null.
      if(freeSpaces == null || freeSpaces.length == 0) {
         return 0L;
      }

      List<PropertyValue> freeSpaceList = Arrays.asList(freeSpaces);
      // Values are compared only when both are Long, and any other pair counts as equal. For
      // example, free spaces 10, 40 and 25 select the PropertyValue holding 40.
      PropertyValue maxFreeSpace = Collections.max(freeSpaceList, new Comparator<PropertyValue>() {
         @Override
         public int compare(PropertyValue pv1, PropertyValue pv2) {
            if (pv1.value instanceof Long && pv2.value instanceof Long) {
               return ((Long)pv1.value).compareTo(((Long)pv2.value));
            }
            return 0;
         }
      });

      // The winning value is returned as-is, in the units of summary.freeSpace.
      return (Long) maxFreeSpace.value;
   }
}
