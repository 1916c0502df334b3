/*
 * Extends a property spec with a sort direction that takes part in copying, equality and hashing.
 */
package com.vmware.vise.data.query;

import com.vmware.vise.data.PropertySpec;

import java.util.Objects;

/**
 * Properties to order a result by, and the direction.
 */
public class OrderingPropertySpec extends PropertySpec {
   public SortType orderingType;

   @Override
   public OrderingPropertySpec clone() {
      return (OrderingPropertySpec) super.clone();
   }

   @Override
   public boolean equals(Object obj) {
      // The direction compares by identity, so two specs that differ only in direction are
      // unequal.
      return super.equals(obj) && orderingType == ((OrderingPropertySpec) obj).orderingType;
   }

   @Override
   public int hashCode() {
      return 31 * super.hashCode() + Objects.hashCode(orderingType);
   }
}
