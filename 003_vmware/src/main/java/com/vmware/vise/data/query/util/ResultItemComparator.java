package com.vmware.vise.data.query.util;

import com.vmware.vise.data.query.OrderingCriteria;
import com.vmware.vise.data.query.OrderingPropertySpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.SortType;
import com.vmware.vise.data.query.impl.Utils;
import com.vmware.vise.util.ArrayUtil;

import java.util.Comparator;

/**
 * Compares ResultItem instances for the ordering criteria, specified in
 * OrderingCriteria. Used for sorting ResultItem instances. The OrderCriteria
 * ordering properties are not validated for having the same type. So, the
 * ordering criteria might contain properties of different types. In this case
 * values will be compared via its String representation applied on
 * Object.toString() method.
 */
public final class ResultItemComparator implements Comparator<ResultItem> {

   private final OrderingCriteria _orderingCriteria;

   /**
    * Creates new instance based on ordering criteria.
    */
   public ResultItemComparator(OrderingCriteria orderingCriteria) {
      _orderingCriteria = orderingCriteria;
   }

   /**
    * Compares two ResultItem instances with the ordering criteria, specified.
    * If the ordering direction is descending, then comparison will be the
    * opposite of the ordering direction.
    */
   @Override
   public int compare(ResultItem resItem1, ResultItem resItem2) {
      // With no ordering properties all items compare equal. Because Arrays.sort on objects is
      // stable, sorting then keeps the input order.
      if (_orderingCriteria == null || ArrayUtil.isNullOrEmpty(_orderingCriteria.orderingProperties)) {
         return 0;
      }
      
      // Properties are tried in order. The first nonzero result decides, and later ones only break
      // ties.
      for (OrderingPropertySpec propSpec : _orderingCriteria.orderingProperties) {
         
         // A spec without an orderingType sorts ascending.
         boolean ascending = isOrderingAscending(propSpec);
         
         for (String prop : propSpec.propertyNames) {
            int comparisonValue = 0;
            // special case - compare the resourceObject properties
            if (Utils.isObjectIdProperty(propSpec.type, prop)) {
               comparisonValue = compareResourceObjects(resItem1, resItem2);
            } else {
               comparisonValue = compareOrderingProperties(resItem1, resItem2, prop);
            }
            if (comparisonValue != 0) {
               // Direction is applied after null handling, so nulls come first when ascending and
               // last when descending.
               return ascending ? comparisonValue : -comparisonValue;
            }
         }
      }
      return 0;
   }

   private int compareResourceObjects(ResultItem resItem1, ResultItem resItem2) {
      boolean isResObject1Null = isResourceObjectNull(resItem1);
      boolean isResObject2Null = isResourceObjectNull(resItem2);
      if (isResObject1Null || isResObject2Null) {
         // A missing item or resourceObject sorts before a present one, and two missing ones are
         // equal.
         return (isResObject1Null == isResObject2Null) ? 0 : (isResObject1Null ? -1 : 1);
      }
      
      return compareTo(resItem1.resourceObject, resItem2.resourceObject);
   }

   private int compareOrderingProperties(ResultItem resItem1, ResultItem resItem2, String prop) {
      PropertyValue prop1 = ResultUtil.getPropertyValue(resItem1, prop);
      PropertyValue prop2 = ResultUtil.getPropertyValue(resItem2, prop);
      
      boolean isValue1Null = isValueNull(prop1);
      boolean isValue2Null = isValueNull(prop2);
      if (isValue1Null || isValue2Null) {
         return (isValue1Null == isValue2Null) ? 0 : (isValue1Null ? -1 : 1);
      }
      
      return compareTo(prop1.value, prop2.value);
   }
   
   @SuppressWarnings({"unchecked", "rawtypes"})
   private int compareTo(Object value1, Object value2) {
      // Strings compare case-insensitively after toLowerCase in the default locale, so "apple"
      // comes before "Banana".
      if (value1 instanceof String && value2 instanceof String) {
         String valueStr1 = (String) value1;
         String valueStr2 = (String) value2;
         return valueStr1.toLowerCase().compareTo(valueStr2.toLowerCase());
         
      } 
      if (value1 instanceof Comparable && (areOfSameClass(value1, value2))) {
         return ((Comparable) value1).compareTo(value2);
         
      } 
      // Values of different classes fall back to their text. Integer 10 against Long 9 compares
      // "10" with "9" and puts 10 first. Both values are non-null here because both callers return
      // early on null.
      return (value1.toString().compareToIgnoreCase(value2.toString()));
   }

   private static boolean areOfSameClass(Object value1, Object value2) {
      return value1.getClass().equals(value2.getClass());
   }
   
   private boolean isValueNull(PropertyValue propertyValue) {
      return propertyValue == null || propertyValue.value == null;
   }
   
   private boolean isResourceObjectNull(ResultItem resultItem) {
      return resultItem == null || resultItem.resourceObject == null;
   }
   
   private boolean isOrderingAscending(OrderingPropertySpec orderingSpec) {
      return (orderingSpec.orderingType == null || orderingSpec.orderingType == SortType.ASCENDING);
   }
}
