package com.vmware.vise.data.query;

/**
 * A derived property and the source properties its value is computed from.
 */
public class DerivedPropertyInfo {
   public String propertyName;
   public String[] sourcePropertyNames;
}
