package com.vmware.vise.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Object helpers: structural equality and comparison, the comparisons of
 * property constraints, copies and printing.
 */
public final class ObjectUtil {
   private static final ObjectMapper PRINTER = new ObjectMapper()
         .enable(SerializationFeature.INDENT_OUTPUT)
         .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

   private ObjectUtil() {
   }

   /**
    * Structural equality: the same object, or objects of the same class whose
    * fields are equal in turn. Arrays are compared element by element; values of
    * the JDK's own classes and enums with their equals method.
    */
   public static boolean objectsEqual(Object a, Object b) {
      if (a == b) {
         return true;
      }
      if (a == null || b == null || !a.getClass().equals(b.getClass())) {
         return false;
      }
      Class<?> type = a.getClass();
      if (type.isArray()) {
         int length = Array.getLength(a);
         if (length != Array.getLength(b)) {
            return false;
         }
         for (int i = 0; i < length; i++) {
            if (!objectsEqual(Array.get(a, i), Array.get(b, i))) {
               return false;
            }
         }
         return true;
      }
      if (type.isEnum() || type.getName().startsWith("java.")) {
         return a.equals(b);
      }
      for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
         for (Field field : c.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
               continue;
            }
            try {
               field.setAccessible(true);
               if (!objectsEqual(field.get(a), field.get(b))) {
                  return false;
               }
            } catch (ReflectiveOperationException | RuntimeException e) {
               return a.equals(b);
            }
         }
      }
      return true;
   }

   /**
    * @return whether the value equals the comparable value or, when that is an
    *       array or a collection, any of its elements
    */
   public static boolean equalsAnyOf(Object value, Object comparable) {
      for (Object candidate : elements(comparable)) {
         if (objectsEqual(value, candidate)) {
            return true;
         }
      }
      return false;
   }

   public static boolean startsWith(Object value, Object comparable) {
      return value != null && comparable != null
            && value.toString().startsWith(comparable.toString());
   }

   public static boolean endsWith(Object value, Object comparable) {
      return value != null && comparable != null
            && value.toString().endsWith(comparable.toString());
   }

   /**
    * @return for an array or collection value, whether it holds the comparable
    *       value; else whether the value's text contains the comparable's text
    */
   public static boolean contains(Object value, Object comparable) {
      if (value == null || comparable == null) {
         return false;
      }
      if (value.getClass().isArray() || value instanceof Collection) {
         return equalsAnyOf(comparable, value);
      }
      return value.toString().contains(comparable.toString());
   }

   /**
    * @return whether the value contains any of the comparable values
    */
   public static boolean containsAnyOf(Object value, Object comparable) {
      for (Object candidate : elements(comparable)) {
         if (contains(value, candidate)) {
            return true;
         }
      }
      return false;
   }

   /**
    * @return whether the value's text matches the comparable value as a regular
    *       expression
    */
   public static boolean matches(Object value, Object comparable) {
      if (value == null || comparable == null) {
         return false;
      }
      try {
         return Pattern.compile(comparable.toString()).matcher(value.toString()).matches();
      } catch (PatternSyntaxException e) {
         return false;
      }
   }

   /**
    * Compares two values, null first; comparable values by their natural order,
    * others by their text.
    */
   @SuppressWarnings({ "unchecked", "rawtypes" })
   public static int compare(Object a, Object b) {
      if (a == b) {
         return 0;
      }
      if (a == null) {
         return -1;
      }
      if (b == null) {
         return 1;
      }
      if (a instanceof Comparable) {
         return ((Comparable) a).compareTo(b);
      }
      return a.toString().compareTo(b.toString());
   }

   /**
    * @return a new object of the type whose fields hold the same values as the
    *       object's
    */
   public static <T> T shallowCopy(T object, Class<T> type) {
      if (object == null) {
         return null;
      }
      try {
         java.lang.reflect.Constructor<T> constructor = type.getDeclaredConstructor();
         constructor.setAccessible(true);
         T copy = constructor.newInstance();
         for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
               if (Modifier.isStatic(field.getModifiers())) {
                  continue;
               }
               field.setAccessible(true);
               field.set(copy, field.get(object));
            }
         }
         return copy;
      } catch (ReflectiveOperationException e) {
         throw new IllegalArgumentException("Cannot copy an object of " + type.getName(), e);
      }
   }

   /**
    * @return the object printed as indented JSON for logs, or its toString when
    *       it cannot be
    */
   public static String prettyPrint(Object object) {
      try {
         return PRINTER.writeValueAsString(object);
      } catch (Exception e) {
         return String.valueOf(object);
      }
   }

   private static Object[] elements(Object value) {
      if (value == null) {
         return new Object[0];
      }
      if (value instanceof Collection) {
         return ((Collection<?>) value).toArray();
      }
      if (value.getClass().isArray()) {
         Object[] result = new Object[Array.getLength(value)];
         for (int i = 0; i < result.length; i++) {
            result[i] = Array.get(value, i);
         }
         return result;
      }
      return new Object[] { value };
   }
}
