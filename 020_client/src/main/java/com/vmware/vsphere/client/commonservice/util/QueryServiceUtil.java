/*
 * Reads properties of managed objects through the data QueryService. It selects the named
 * properties from the objects' type, filters them on the objects' model keys, and returns the
 * values per object. The single-object methods wrap the multi-object query.
 */
package com.vmware.vsphere.client.commonservice.util;

import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class QueryServiceUtil {

   @SuppressWarnings("unchecked")
   public static <T> T queryProperty(QueryService queryService, ManagedObjectReference moRef, String propertyName) {
      // The unchecked cast to T shows up as a ClassCastException at the caller's assignment if the
      // stored value has another type.
      return (T) queryProperties(queryService, moRef, propertyName).get(propertyName);
   }

   public static Map<String, Object> queryProperties(QueryService queryService, ManagedObjectReference moRef, String... propertyNames) {
      Map<ManagedObjectReference, Map<String, Object>> result = 
            queryPropertiesForMultipleObjects(queryService, Arrays.asList(moRef), propertyNames);
      if (result.isEmpty()) {
         return new HashMap<String, Object>();
      }
      
      return result.get(moRef);
   }

   public static Map<ManagedObjectReference, Map<String, Object>>
            queryPropertiesForMultipleObjects(QueryService queryService,
                  Collection<ManagedObjectReference> moRefs, String... propertyNames) {
      
      // LinkedHashMap keeps the objects in the order the result set returned them.
      Map<ManagedObjectReference, Map<String, Object>> result = new LinkedHashMap<>();
      // Null or empty references or names return an empty map without querying.
      if (moRefs == null || moRefs.isEmpty() || propertyNames == null || propertyNames.length == 0) {
         return result;
      }
      
      // The resource type comes from the first reference only, so all references must share one
      // type.
      ResultSet resultSet = queryService.select(propertyNames)
            .from(moRefs.iterator().next().getType())
            .where("@modelKey", PropertyPredicate.ComparisonOperator.IN, moRefs)
            .fetch();
      
      List<ResourceItem> resourceItems = resultSet.getItems();
      for (ResourceItem ri : resourceItems) {
         Map<String, Object> propValues = new HashMap<>();
         result.put((ManagedObjectReference) ri.getKey(), propValues);
         
         for (String propName : propertyNames) {
            // Each requested name gets an entry holding whatever ri.get returns for it, including
            // null.
            propValues.put(propName, ri.get(propName));
         }
      }

      return result;
   }

}
