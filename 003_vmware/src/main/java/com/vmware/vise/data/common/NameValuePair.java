/*
 * Pairs a name with any value in two public, mutable fields.
 */
package com.vmware.vise.data.common;

/**
 * A named value.
 */
public class NameValuePair {
   public String name;
   public Object value;

   /**
    * Leaves both fields null; JAXB needs this no-argument constructor.
    */
   public NameValuePair() {
   }

   public NameValuePair(String name, Object value) {
      this.name = name;
      this.value = value;
   }
}
