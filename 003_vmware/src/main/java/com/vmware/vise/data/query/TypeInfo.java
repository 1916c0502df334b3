package com.vmware.vise.data.query;

/**
 * The properties a provider serves for one type.
 */
public class TypeInfo {
   public String type;
   public String[] properties;
   /** Properties computed from other (source) properties of the same object. */
   public DerivedPropertyInfo[] derivedProperties;
   public ComputedPropertyInfo[] computedProperties;
}
