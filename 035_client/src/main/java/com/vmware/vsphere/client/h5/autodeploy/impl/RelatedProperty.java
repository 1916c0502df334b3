/*
 * Pairs a property name with the relation that reaches the object holding it; assertions reject
 * null values.
 */
package com.vmware.vsphere.client.h5.autodeploy.impl;

public class RelatedProperty {
   public final String propertyOnRelatedObject;
   public final String relation;

   public RelatedProperty(String propOnRelObj, String rel) {
      assert (propOnRelObj != null && rel != null);
      propertyOnRelatedObject = propOnRelObj;
      relation = rel;
   }
}
