/*
 * Computes one derived value per source object from base property values already retrieved for the
 * same objects. Subclasses name their inputs and compute a single value; getValues walks the
 * sources while moving a shared holder's index, so getInput reads the base value at the matching
 * position.
 */
package com.vmware.vsphere.client.h5.autodeploy.impl;

import java.util.Map;

public abstract class DerivedProperty<T> {
   public abstract  String[] getInputPropertyNames();

   protected abstract Object getValue(T sourceObject, BasePropertyHolder inputValues);

   public Object[] getValues(T[] sourceObjects, Map<String, Object[]> basePropertyValues) {
      // The base property values are indexed based on the index of the source object reference
      assert containsRequiredProperties(basePropertyValues);

      BasePropertyHolder holder = new BasePropertyHolder(basePropertyValues);
      Object[] result = new Object[sourceObjects.length];
      for (int i = 0; i < sourceObjects.length; i++) {
         // The holder is reused across iterations, so an input read through it is valid only
         // within the current getValue call.
         holder.index = i;
         result[i] = getValue(sourceObjects[i], holder);
      }

      return result;
   }

   private boolean containsRequiredProperties(Map<String, Object[]> in) {
      for (String pn : getInputPropertyNames()) {
         if (!in.containsKey(pn)) {
            return false;
         }
      }
      return true;
   }

   protected static class BasePropertyHolder {
      private int index;
      private final Map<String, Object[]> _table;

      private BasePropertyHolder(Map<String, Object[]> table) {
         _table = table;
      }

      @SuppressWarnings("unchecked")
      protected final <C> C getInput(String propertyName) {
         assert _table.containsKey(propertyName);
         // The unchecked cast means the caller's expected type must match the stored value, or a
         // ClassCastException occurs where the value is used.
         return (C) _table.get(propertyName)[index];
      }
   }
}
