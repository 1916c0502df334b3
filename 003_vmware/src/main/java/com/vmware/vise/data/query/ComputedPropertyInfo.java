package com.vmware.vise.data.query;

/**
 * A computed property and the properties it is made of.
 */
public class ComputedPropertyInfo {
   public String propertyName;
   public String[] componentProperties;
}
