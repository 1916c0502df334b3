/*
 * Reads values out of query results. It finds the first value of a named property across result
 * items. It checks that a property array holds non-null values for every required name, copies
 * each item's resource object into an array typed by the first one, and passes localization
 * lookups to Utils.
 */
package com.vmware.vise.data.query.util.impl;

import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.impl.Utils;
import com.vmware.vise.data.query.util.ResultAnalyzer;
import com.vmware.vise.util.ArrayUtil;

import java.lang.reflect.Array;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implementation of the {@link ResultAnalyzer} interface.
 *
 */
public final class ResultAnalyzerImpl implements ResultAnalyzer {

   /** {@inheritDoc} */
   @Override
   public <T> T findPropertyValueIn(String prop, List<ResultItem> resultItems) {
      if (ArrayUtil.isNullOrEmpty(resultItems)) {
         return null;
      }

      for (ResultItem resultItem : resultItems) {
         PropertyValue[] propValues = resultItem.properties;

         if (ArrayUtil.isNullOrEmpty(propValues)) {
            continue;
         }

         // The first match in list order wins. The cast is unchecked, so a wrong T shows up only
         // where the caller uses the value.
         for (PropertyValue propValue: propValues) {
            if (propValue.propertyName.equals(prop)) {
               return (T)propValue.value;
            }
         }
      }

      return null;
   }

   /** {@inheritDoc} */
   @Override
   public boolean checkProperties(PropertyValue[] properties,
         String[] propertyNames) {
      if (properties == null || propertyNames == null) {
         return false;
      }

      // Fewer values than names cannot cover them all. Any null entry or null value fails the
      // check, even for properties nobody asked for, while null entries in propertyNames are
      // ignored.
      if (properties.length < propertyNames.length) {
         return false;
      }

      Set<String> propertyNameSet = new HashSet<>();
      for (PropertyValue property : properties) {
         if (property == null || property.value == null) {
            return false;
         }

         propertyNameSet.add(property.propertyName);
      }

      for (String propertyName : propertyNames) {
         if (propertyName != null) {
            if (!propertyNameSet.contains(propertyName)) {
               return false;
            }
         }
      }

      return true;
   }

   /** {@inheritDoc} */
   @Override
   public Object[] findMoRefsIn(ResultSet result) {
      Object[] refs = null;
      if (result != null) {
         ResultItem[] resultItems = result.items;
         if (resultItems != null && resultItems.length > 0) {
            // The array's component type is the runtime class of the first item's resource object,
            // so a later item of an unrelated class raises ArrayStoreException. A null result or
            // one with no items gives null, not an empty array.
            refs = (Object[]) Array.newInstance(
                  resultItems[0].resourceObject.getClass(), resultItems.length);
            for (int i = 0; i < resultItems.length; i++) {
               refs[i] = resultItems[i].resourceObject;
            }
         }
      }

      return refs;
   }

   /** {@inheritDoc} */
   @Override
   public String getLocalizedString(String key) {
      return Utils.getLocalizedString(key);
   }
}
