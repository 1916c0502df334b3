package com.vmware.vise.data.common;

/**
 * An object whose properties are given as name-value pairs, as for data without a fixed class.
 */
public class DynamicObject {
   /** The type of the object, may be null. */
   public String type;
   /** A key that identifies the object among its siblings, may be null. */
   public String key;
   public NameValuePair[] properties;
   /** Data the server keeps with the object, not meant for display. */
   public Object tag;
}
