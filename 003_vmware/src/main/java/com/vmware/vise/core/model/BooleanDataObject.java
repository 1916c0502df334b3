package com.vmware.vise.core.model;

/**
 * Wraps a boolean value as a data object.
 */
public class BooleanDataObject {
   private boolean _value;

   public boolean getValue() {
      return _value;
   }

   public void setValue(boolean value) {
      _value = value;
   }
}
