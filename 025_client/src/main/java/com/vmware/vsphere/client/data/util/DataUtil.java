package com.vmware.vsphere.client.data.util;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.vim.commons.ManagedObjectUtil;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

/**
 * Provides common utility method functions for processing PropertyRequestSpec objects by different
 * property providers.
 */
public class DataUtil {

   /**
    * Return resultSet based on the collection of items as an argument
    *
    * @param items
    * @return ResultSet
    */
   public static ResultSet toResultSet(Collection<ResultItem> items) {
      // Only items is filled; the other ResultSet fields keep their defaults. Items follow the
      // collection's iteration order.
      ResultSet result = new ResultSet();
      result.items = items.toArray(new ResultItem[items.size()]);
      return result;
   }

   /**
    * Extract the names of the properties requested in the given PropertyRequestSpec object
    *
    * @param propertyRequest
    * @return String[] containing names of requested properties
    */
   public static String[] extractPropertyNames(final PropertyRequestSpec propertyRequest) {
      // Names are joined in spec order and duplicates are kept. Each addAll builds a new array, so
      // cost grows quadratically with the total name count.
      PropertySpec[] specs = propertyRequest.properties;
      String[] result = new String[0];
      for (PropertySpec spec : specs) {
         result = (String[]) ArrayUtils.addAll(result, spec.propertyNames);
      }
      return result;
   }

  /**
   * Evaluates a given array of PropertySpec objects and name of supported properties. It returns
   * only that names of properties which are supported (present in 'supportedProperties') and are
   * applicable to given target object.
   *
   * @param specs
   * @param supportedProperties
   * @param targetObject - The object to be checked for property applicability.
   * @return names of the supported and applicable properties
   */
   public static  String[] extractSupportedProperties(
        final PropertySpec[] specs,
        final String[] supportedProperties,
        final ManagedObjectReference targetObject) {
     List<String> result = new LinkedList<String>();
     for (PropertySpec spec : specs) {
        // The target type does not depend on spec, so it is the same on every pass. When it is
        // null, every spec counts as matching and only the supported list filters.
        String targetType = DataUtil.getType(targetObject);
         if (targetType == null || targetType.equals(spec.type)) {
           //Property type matches target object type, or the target type is unknown
           for (String propName : spec.propertyNames) {
              if (ArrayUtils.contains(supportedProperties, propName)) {
                 // A name requested by several specs is added once per spec.
                 result.add(propName);
              }
           }
        }
     }
     return result.toArray(new String[result.size()]);
  }

  /**
    * Returns the simple name of the class the given ManagedObjectReference is referencing.
    *
    * @param moRef - the object for which type needs to be identified.
    * @return: the simple class name of the referenced type, or null if the ManagedObjectReference
    * does not have matching entry type.
   */
   public static String getType(ManagedObjectReference moRef) {
      Class<?> morClass = ManagedObjectUtil.getType(moRef);
      if (morClass == null) {
         return null;
      }
      return morClass.getSimpleName();
   }

   /**
     * Filters any non-MOR object references in the given PropertyRequestSpec
     *
     * @param propertyRequest
     * @return Array of ManagedObjectReference that this query request pertains to
     */
   public static ManagedObjectReference[] extractObjectRefs(final PropertyRequestSpec propertyRequest) {
     List<ManagedObjectReference> result = new LinkedList<ManagedObjectReference>();
      // Null entries and non-reference objects are dropped, since instanceof is false for null.
      // The remaining references keep their order.
      for (Object object : propertyRequest.objects) {
         if (object instanceof ManagedObjectReference) {
            result.add((ManagedObjectReference) object);
         }
      }
      return result.toArray(new ManagedObjectReference[result.size()]);
   }

}
