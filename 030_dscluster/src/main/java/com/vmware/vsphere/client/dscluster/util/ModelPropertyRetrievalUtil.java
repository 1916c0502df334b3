/*
 * Fetches model objects for a batch of managed object references in a single query and indexes
 * them by the reference each model returns from getProvider. getObjectProperties first keeps only
 * the non-null references whose type string equals objectType. The query runs only when at least
 * one reference remains; otherwise the method returns an empty map.
 */
package com.vmware.vsphere.client.dscluster.util;

import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.drs.model.IdentifiableModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModelPropertyRetrievalUtil {

   /**
    * U is the key type the caller wants. It is produced by an unchecked cast of getProvider, so
    * the caller must choose a type that matches what the provider actually is.
    */
   public static <U, T extends IdentifiableModel> Map<U, T> getObjectProperties(
         QueryBindingService _queryBindingService,
         ManagedObjectReference[] objRefs, 
         String objectType,
         Class<T> modelClass) {

      List<ManagedObjectReference> homogeneousObjects = ModelPropertyRetrievalUtil
            .filterObjectsByType(objectType, objRefs);
      Map<U, T> objPropsByRef;
      if (homogeneousObjects.size() > 0) {
         Collection<T> resultSet = _queryBindingService.prepare(modelClass)
               .fetch(homogeneousObjects);
         objPropsByRef = ModelPropertyRetrievalUtil
               .getTargetMapByResultSet(resultSet);
      } else {
         // Collections.emptyMap is immutable, so callers must only read from the returned map.
         objPropsByRef = Collections.emptyMap();
      }

      return objPropsByRef;
   }

   /**
    * If two results report the same provider, the later one replaces the earlier in the map.
    */
   private static <U, T extends IdentifiableModel> Map<U, T> getTargetMapByResultSet(
         Collection<T> resultSet) {
      Map<U, T> propertiesByObject = new HashMap<U, T>();

      for (T resultItem : resultSet) {
         @SuppressWarnings("unchecked")
         U objRef = (U) resultItem.getProvider();
         propertiesByObject.put(objRef, resultItem);
      }

      return propertiesByObject;
   }

   private static List<ManagedObjectReference> filterObjectsByType(
         String resourceType, ManagedObjectReference[] objects) {
      List<ManagedObjectReference> filteredObjects = new ArrayList<ManagedObjectReference>();
      for (ManagedObjectReference object : objects) {
         // The match is exact string equality. For example, objectType "VirtualMachine" keeps only
         // references whose getType() returns exactly "VirtualMachine".
         if (object != null && object.getType().equals(resourceType)) {
            filteredObjects.add(object);
         }
      }

      return filteredObjects;
   }
}
