package com.vmware.vsphere.client.vcde.util;

import com.vmware.vapi.bindings.ApiEnumeration;

/**
 * Stands for a vAPI enumeration value while it is read from the client: it collects the
 * enumeration's class and name, and then gives the value of that name.
 */
public class ApiEnumHelper {
   private Class<?> _clazz;
   private String _name;

   public void setClazz(Class<?> clazz) {
      _clazz = clazz;
   }

   public void setName(String name) {
      _name = name;
   }

   /**
    * @return the enumeration value of the name, null without a name
    */
   public Object getValue() {
      if (_name == null) {
         return null;
      }
      if (_clazz == null || !ApiEnumeration.class.isAssignableFrom(_clazz)) {
         throw new IllegalStateException("Not an enumeration class: " + _clazz);
      }
      try {
         return _clazz.getMethod("valueOf", String.class).invoke(null, _name);
      } catch (ReflectiveOperationException e) {
         throw new IllegalArgumentException("No value " + _name + " of " + _clazz.getName(), e);
      }
   }
}
