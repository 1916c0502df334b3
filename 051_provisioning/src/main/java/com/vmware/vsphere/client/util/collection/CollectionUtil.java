package com.vmware.vsphere.client.util.collection;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Lookups in the heterogeneous lists of a wizard's context.
 */
public final class CollectionUtil {

   private CollectionUtil() {
   }

   /**
    * @return the first element of the list that is an instance of the type, null when there is
    *       none or the list is null
    */
   public static <T> T getObjectByType(List<?> objects, Class<T> type) {
      if (objects == null) {
         return null;
      }
      for (Object object : objects) {
         if (type.isInstance(object)) {
            return type.cast(object);
         }
      }
      return null;
   }

   /**
    * @return the first element of the array that is an instance of the type, null when there is
    *       none or the array is null
    */
   public static <T> T getObjectByType(Object[] objects, Class<T> type) {
      return objects == null ? null : getObjectByType(Arrays.asList(objects), type);
   }

   /**
    * @return the list, or an empty list for null
    */
   public static <T> List<T> toSafeList(List<T> list) {
      return list != null ? list : Collections.<T>emptyList();
   }
}
