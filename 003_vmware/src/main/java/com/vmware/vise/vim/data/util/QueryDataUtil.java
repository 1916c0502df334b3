/*
 * Runs one data service query for several objects and their properties, then regroups the answer
 * by each object's uid. getProperties throws the result set's error if there is one, and otherwise
 * groups the result items by the uid of their resource object. getPropertiesValue builds on it by
 * flattening every item's property values into a map keyed by uid. uidOf is the key function both
 * use. It takes the query util's reference uid and falls back to the managed object reference
 * string.
 */
package com.vmware.vise.vim.data.util;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.vim.commons.ManagedObjectUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Properties of several objects read with one data service query, by the
 * objects' uids ({@code urn:vmomi:Type:value:guid} for managed objects).
 */
public class QueryDataUtil {
   protected QueryDataUtil() {
   }

   /**
    * @return the result items of each object, by the object's uid
    */
   public static Map<String, List<ResultItem>> getProperties(DataService dataService,
         Object[] objects, String[] properties) throws Exception {
      ResultSet resultSet =
            QueryUtil.getData(dataService, QueryUtil.buildQuerySpec(objects, properties));
      // The error is checked before any items are read, so a failed query never returns partial
      // groups.
      if (resultSet.error != null) {
         throw resultSet.error;
      }
      Map<String, List<ResultItem>> items = new HashMap<String, List<ResultItem>>();
      // A result without items gives an empty map rather than an exception.
      if (resultSet.items != null) {
         for (ResultItem item : resultSet.items) {
            // computeIfAbsent creates the list at an object's first item. Later items of the same
            // object are appended in query order.
            items.computeIfAbsent(uidOf(item.resourceObject), uid -> new ArrayList<ResultItem>())
                  .add(item);
         }
      }
      return items;
   }

   /**
    * @return the property values of the objects, by object and property name
    */
   public static com.vmware.vise.data.query.util.QueryUtil.PropertyValueMap getPropertiesValue(
         DataService dataService, Object[] objects, String[] properties) throws Exception {
      com.vmware.vise.data.query.util.QueryUtil.PropertyValueMap values =
            new com.vmware.vise.data.query.util.QueryUtil.PropertyValueMap();
      for (List<ResultItem> items : getProperties(dataService, objects, properties).values()) {
         for (ResultItem item : items) {
            if (item.properties != null) {
               for (PropertyValue value : item.properties) {
                  // A property value that names its own resource object is keyed by that object.
                  // Otherwise it is keyed by its item's object.
                  values.putProperty(uidOf(value.resourceObject != null
                        ? value.resourceObject : item.resourceObject), value);
               }
            }
         }
      }
      return values;
   }

   private static String uidOf(Object object) {
      String uid = QueryUtil.getReferenceUid(object);
      // The fallback applies only when no reference uid was found and the object is a managed
      // object reference. For other objects the result stays null.
      if (uid == null && object instanceof ManagedObjectReference) {
         uid = ManagedObjectUtil.morefToString((ManagedObjectReference) object);
      }
      return uid;
   }
}
