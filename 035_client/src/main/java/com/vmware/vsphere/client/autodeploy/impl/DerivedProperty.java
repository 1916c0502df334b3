package com.vmware.vsphere.client.autodeploy.impl;

import java.util.Map;

/**
 * Defines a derived property from other base properties. The derived properties
 * can be calculated only if the object's corresponding dependent base properties
 * (as reflected by getInputPropertyNames()) are already read (complete). In order to add
 * composite derived property you have to extend this class.
 */
public abstract class DerivedProperty<T> {

   /**
    * Get derived property values for all objects in sourceObjects array by using
    * the input from the basePropertyValues. All input properties should be present
    * in basePropertyValues
    */
   public Object[] getValues(T[] sourceObjects,  Map<String, Object[]> basePropertyValues) {
      // This is only an assertion. With assertions off, a missing input fails later in getInput.
      assert(containsRequiredProperties(basePropertyValues));
      // One holder serves every object. Each base-value array must be aligned with sourceObjects
      // and at least as long.
      BasePropertyHolder holder = new BasePropertyHolder(basePropertyValues);
      Object[] result = new Object[sourceObjects.length];
      for (int i = 0; i < sourceObjects.length; i++) {
         // The holder is mutable and advanced per object, so getValue must not keep it past the
         // call.
         holder.index = i;
         result[i] = getValue(sourceObjects[i], holder);
      }
      return result;
   }

   /**
    * Get the input property names that should be read in order to execute this derived property.
    */
   public abstract String[] getInputPropertyNames();

   /**
    * Derive the property value that corresponds to the input object. This
    * property will execute in a loop for all source objects and if needed access to the
    * rest of object properties can be obtained by using the holder.
    *
    * @param sourceObject
    *           the source object for which to derive the property
    * @param holder
    *           access to the other base property values for this source object
    * @return the value of the derived property
    */
   protected abstract Object getValue(T sourceObject, BasePropertyHolder holder);

   private boolean containsRequiredProperties(Map<String, Object[]> in) {
      for (String pn : getInputPropertyNames()) {
         if (!in.containsKey(pn)) {
            return false;
         }
      }
      return true;
   }


   /**
    * An object that provides access to all base properties which are required
    * for the computation of a derived property.
    */
   protected static class BasePropertyHolder {
      private final Map<String, Object[]> _table;

      private int index;

      private BasePropertyHolder(Map<String, Object[]> table) {
         this._table = table;
      }

      @SuppressWarnings("unchecked")
      protected final <C> C getInput(String propertyName) {
         assert(this._table.containsKey(propertyName));
         // Reads the value at the current index with an unchecked cast. A type mismatch surfaces
         // as a ClassCastException at the caller's assignment.
         return (C) this._table.get(propertyName)[this.index];
      }
   }
}
