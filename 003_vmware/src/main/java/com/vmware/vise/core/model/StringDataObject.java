package com.vmware.vise.core.model;

/**
 * Wraps a string value as a data object.
 */
public class StringDataObject {
   private String _value;

   public String getValue() {
      return _value;
   }

   public void setValue(String value) {
      _value = value;
   }
}
