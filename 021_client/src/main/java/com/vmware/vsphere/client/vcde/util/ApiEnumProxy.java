/*
 * Converts vAPI enumeration values to and from a Flex form with one "value" property. Outgoing
 * enums are written as their name(). Incoming enum classes get an ApiEnumHelper in place of the
 * real object: setValue gives it the string name, and instanceComplete returns what the helper's
 * getValue produces.
 */
package com.vmware.vsphere.client.vcde.util;

import com.vmware.vapi.bindings.ApiEnumeration;

import flex.messaging.io.BeanProxy;
import flex.messaging.io.SerializationContext;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ApiEnumProxy extends BeanProxy {

   private static final long serialVersionUID = 1L;

   private static final Log _logger = LogFactory.getLog(ApiEnumProxy.class);

   private static final List<String> PROPERTIES_NAMES = Arrays.asList(new String[] { "value" });

   @Override
   public List<?> getPropertyNames(Object instance) {
      return PROPERTIES_NAMES;
   }

   @Override
   public Object getValue(Object instance, String propertyName) {
      if (instance instanceof ApiEnumeration<?>) {
         // The requested property name is ignored, so every property read gives the constant's
         // name.
         String value = ((ApiEnumeration<?>) instance).name();
         return value;
      } else {
         return super.getValue(instance, propertyName);
      }
   }

   @Override
   public void setValue(Object instance, String property, Object value) {
      if (instance instanceof ApiEnumHelper) {
         ApiEnumHelper helper = ((ApiEnumHelper) instance);
         // The incoming value is cast to String with no check, and the property name is ignored.
         helper.setName((String) value);
      } else {
         super.setValue(instance, property, value);
      }
   }

   @Override
   public Object instanceComplete(Object instance) {
      if (instance instanceof ApiEnumHelper) {
         // The returned object replaces the helper as the deserialized result.
         return ((ApiEnumHelper) instance).getValue();
      }
      return instance;
   }

   @Override
   public Object createInstance(String className) {

      // A null, empty or ">"-prefixed name goes straight to the base class without loading a
      // class.
      if ((className != null) && (className.length() > 0) && (!className.startsWith(">"))) {
         SerializationContext context = getSerializationContext();
         // No class is loaded unless the context permits instantiating types.
         if (context.instantiateTypes) {
            try {
               Class<?> desiredClass = Thread.currentThread().getContextClassLoader()
                     .loadClass(className);
               if (ApiEnumeration.class.isAssignableFrom(desiredClass)) {
                  ApiEnumHelper result = new ApiEnumHelper();
                  result.setClazz(desiredClass);
                  return result;
               }

            } catch (Exception e) {
               // we catch the exception in order to log the message and
               // proceed
               _logger.info("Failed to instantiate an ApiEnumHelper", e);
            }
         }
      }
      // This is reached for non-enum classes, for load failures, and when instantiation is
      // disabled.
      return super.createInstance(className);
   }

}
