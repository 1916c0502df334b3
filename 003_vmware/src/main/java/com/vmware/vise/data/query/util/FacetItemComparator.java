package com.vmware.vise.data.query.util;

import com.vmware.vise.data.query.FacetValue;

import java.util.Comparator;

/**
 * Orders facet values by their value: nulls first, then comparable values of one class by their
 * natural order, other values by their text.
 */
public class FacetItemComparator implements Comparator<FacetValue> {

   @Override
   @SuppressWarnings({ "unchecked", "rawtypes" })
   public int compare(FacetValue facet1, FacetValue facet2) {
      Object value1 = facet1 == null ? null : facet1.value;
      Object value2 = facet2 == null ? null : facet2.value;
      if (value1 == null || value2 == null) {
         return (value1 == value2) ? 0 : (value1 == null ? -1 : 1);
      }
      if (value1 instanceof Comparable && value1.getClass().equals(value2.getClass())) {
         return ((Comparable) value1).compareTo(value2);
      }
      return value1.toString().compareTo(value2.toString());
   }
}
