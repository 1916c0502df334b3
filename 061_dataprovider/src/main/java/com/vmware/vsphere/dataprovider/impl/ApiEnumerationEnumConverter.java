package com.vmware.vsphere.dataprovider.impl;

import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.type.EnumType;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.StringValue;

/**
 * Converts between the values of an enumeration property as the database model holds them (a
 * Java enum, or an ApiEnumeration) and their vAPI string values, by constant name. The enum type
 * carries the model's class.
 */
public class ApiEnumerationEnumConverter {

   /**
    * @return the constant's name as a string value
    */
   public DataValue toValue(Object value, EnumType enumType) {
      if (value instanceof Enum) {
         return new StringValue(((Enum<?>) value).name());
      }
      if (value instanceof ApiEnumeration) {
         return new StringValue(((ApiEnumeration<?>) value).name());
      }
      throw new IllegalArgumentException("Not a value of enumeration " + enumType.getName() + ": "
            + value);
   }

   /**
    * @return the constant of the enum type's class named by the value
    */
   @SuppressWarnings({ "unchecked", "rawtypes" })
   public Object fromValue(StringValue value, EnumType enumType) {
      Class<?> clazz = enumType.getBindingClass();
      if (clazz.isEnum()) {
         return Enum.valueOf((Class) clazz, value.getValue());
      }
      try {
         return clazz.getMethod("valueOf", String.class).invoke(null, value.getValue());
      } catch (ReflectiveOperationException e) {
         throw new IllegalArgumentException("Not a value of enumeration " + enumType.getName()
               + ": " + value, e);
      }
   }
}
