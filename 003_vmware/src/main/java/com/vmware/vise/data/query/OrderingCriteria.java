package com.vmware.vise.data.query;

import java.util.Arrays;

/**
 * The properties a result is ordered by, most significant first.
 */
public class OrderingCriteria {
   public OrderingPropertySpec[] orderingProperties;

   @Override
   public boolean equals(Object obj) {
      return obj instanceof OrderingCriteria
            && Arrays.equals(orderingProperties, ((OrderingCriteria) obj).orderingProperties);
   }

   @Override
   public int hashCode() {
      return Arrays.hashCode(orderingProperties);
   }
}
