package com.vmware.vise.data.query;

/**
 * The value of one property of one resource object.
 */
public class PropertyValue {
   /** The object the value belongs to. */
   public Object resourceObject;
   public String propertyName;
   public Object value;
}
