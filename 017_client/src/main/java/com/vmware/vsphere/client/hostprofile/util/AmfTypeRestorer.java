package com.vmware.vsphere.client.hostprofile.util;

import com.vmware.vim.binding.vmodl.DataObject;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps the Java types of the values that a trip through the UI's untyped model loses. A value
 * held in a field or array element declared as Object keeps its class only when the UI model has
 * a kind of its own for it (strings, booleans, integers, doubles, untyped arrays and objects);
 * other numbers come back as integers or doubles, characters as strings and typed arrays as
 * untyped ones. The classes of such values are noted by their paths in the data object tree
 * (e.g. "policy[0].policyOption.parameter[1].value"), so that the values can be turned back.
 */
public final class AmfTypeRestorer {
   private static final Log _logger = LogFactory.getLog(AmfTypeRestorer.class);

   private AmfTypeRestorer() {
   }

   /**
    * Notes in the metadata, by path, the class of every value of the data object tree that the
    * UI model cannot carry.
    *
    * @param path the path of the data object itself, null for the root
    */
   public static void extractIncompatibleFlexObjects(Object data, Map<String, String> metadata,
         String path) {
      if (!(data instanceof DataObject)) {
         return;
      }
      for (Field field : data.getClass().getFields()) {
         if (!Modifier.isStatic(field.getModifiers())) {
            extract(get(field, data), field.getType() == Object.class, metadata,
                  childPath(path, field.getName()));
         }
      }
   }

   /**
    * Turns the values of the data object tree that the metadata notes back into their classes.
    */
   public static void restoreIncompatibleFlexObjects(Object data, Map<String, String> metadata) {
      restoreFields(data, metadata, null);
   }

   private static void extract(Object value, boolean untyped, Map<String, String> metadata,
         String path) {
      if (value == null) {
         return;
      }
      if (untyped && isIncompatible(value)) {
         metadata.put(path, value.getClass().getName());
      }
      if (value instanceof DataObject) {
         extractIncompatibleFlexObjects(value, metadata, path);
      } else if (value instanceof Object[]) {
         Object[] elements = (Object[]) value;
         boolean untypedElements = elements.getClass().getComponentType() == Object.class;
         for (int i = 0; i < elements.length; i++) {
            extract(elements[i], untypedElements, metadata, path + "[" + i + "]");
         }
      }
   }

   private static boolean isIncompatible(Object value) {
      if (value instanceof Number) {
         return !(value instanceof Integer || value instanceof Double);
      }
      return value instanceof Character
            || (value.getClass().isArray() && value.getClass().getComponentType() != Object.class);
   }

   private static void restoreFields(Object data, Map<String, String> metadata, String path) {
      if (!(data instanceof DataObject)) {
         return;
      }
      for (Field field : data.getClass().getFields()) {
         if (Modifier.isStatic(field.getModifiers())) {
            continue;
         }
         String valuePath = childPath(path, field.getName());
         Object value = get(field, data);
         if (field.getType() == Object.class && metadata.containsKey(valuePath)) {
            value = convert(value, metadata.get(valuePath));
            try {
               field.set(data, value);
            } catch (IllegalAccessException e) {
               throw new IllegalStateException(e);
            }
         }
         restoreValue(value, metadata, valuePath);
      }
   }

   private static void restoreValue(Object value, Map<String, String> metadata, String path) {
      if (value instanceof DataObject) {
         restoreFields(value, metadata, path);
      } else if (value instanceof Object[]) {
         Object[] elements = (Object[]) value;
         boolean untypedElements = elements.getClass().getComponentType() == Object.class;
         for (int i = 0; i < elements.length; i++) {
            String elementPath = path + "[" + i + "]";
            if (untypedElements && metadata.containsKey(elementPath)) {
               elements[i] = convert(elements[i], metadata.get(elementPath));
            }
            restoreValue(elements[i], metadata, elementPath);
         }
      }
   }

   private static Object convert(Object value, String className) {
      Class<?> type;
      try {
         type = Class.forName(className, false, AmfTypeRestorer.class.getClassLoader());
      } catch (ClassNotFoundException e) {
         _logger.warn("Cannot restore a value of the unknown class " + className);
         return value;
      }
      if (value == null || type.isInstance(value)) {
         return value;
      }
      if (type.isArray() && value.getClass().isArray()) {
         int length = Array.getLength(value);
         Object array = Array.newInstance(type.getComponentType(), length);
         for (int i = 0; i < length; i++) {
            Array.set(array, i, convertScalar(Array.get(value, i), type.getComponentType()));
         }
         return array;
      }
      return convertScalar(value, type);
   }

   private static Object convertScalar(Object value, Class<?> type) {
      if (value instanceof Number) {
         Number number = (Number) value;
         if (type == Long.class || type == long.class) {
            return number.longValue();
         } else if (type == Integer.class || type == int.class) {
            return number.intValue();
         } else if (type == Short.class || type == short.class) {
            return number.shortValue();
         } else if (type == Byte.class || type == byte.class) {
            return number.byteValue();
         } else if (type == Float.class || type == float.class) {
            return number.floatValue();
         } else if (type == Double.class || type == double.class) {
            return number.doubleValue();
         } else if (type == BigInteger.class) {
            return new BigDecimal(number.toString()).toBigInteger();
         } else if (type == BigDecimal.class) {
            return new BigDecimal(number.toString());
         }
      } else if ((type == Character.class || type == char.class) && value instanceof String
            && ((String) value).length() == 1) {
         return ((String) value).charAt(0);
      }
      return value;
   }

   private static Object get(Field field, Object data) {
      try {
         return field.get(data);
      } catch (IllegalAccessException e) {
         throw new IllegalStateException(e);
      }
   }

   private static String childPath(String path, String name) {
      return path == null ? name : path + "." + name;
   }
}
