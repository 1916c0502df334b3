/*
 * Builds an OrderingPropertySpec step by step: sort(type) fixes the type, then relation, by and
 * asc or desc set the remaining fields in any order, and build copies them into a new spec. Any
 * field never set stays null, so skipping asc and desc leaves orderingType null.
 */
package com.vmware.vsphere.client.navigator.util;

import com.vmware.vise.data.query.OrderingPropertySpec;
import com.vmware.vise.data.query.SortType;

import java.util.List;

/**
 * Smoothens the creation of OrderingPropertySpec using a Builder pattern.
 *
 */
public final class OrderingPropertySpecBuilder {
   private final String _type;
   private String _relation;
   private String[] _propertyNames;
   private SortType _orderingType;

   private OrderingPropertySpecBuilder(String type) {
      _type = type;
   }

   public static OrderingPropertySpecBuilder sort(String type) {
      return new OrderingPropertySpecBuilder(type);
   }

   public OrderingPropertySpecBuilder relation(String relation) {
      _relation = relation;
      return this;
   }

   /**
    * Keeps the given array without copying it, and a later call replaces it.
    */
   public OrderingPropertySpecBuilder by(String... propertyNames) {
      _propertyNames = propertyNames;
      return this;
   }

   public OrderingPropertySpecBuilder by(List<String> propertyNames) {
      // The assert only runs with assertions enabled; otherwise a null list fails with a
      // NullPointerException at toArray.
      assert (propertyNames != null);
      return by(propertyNames.toArray(new String[0]));
   }

   public OrderingPropertySpecBuilder asc() {
      _orderingType = SortType.ASCENDING;
      return this;
   }

   public OrderingPropertySpecBuilder desc() {
      _orderingType = SortType.DESCENDING;
      return this;
   }

   /**
    * May be called more than once; each spec is new but they all share the same propertyNames
    * array.
    */
   public OrderingPropertySpec build() {
      OrderingPropertySpec result = new OrderingPropertySpec();
      result.type = _type;
      result.relation = _relation;
      result.propertyNames = _propertyNames;
      result.orderingType = _orderingType;
      return result;
   }
}
