// Stands in for the maker's library: only what this project calls.
package com.vmware.cis.data.internal.query;

import com.vmware.cis.data.api.PropertyPredicate;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Compares property values with predicates and converts them to the types of fields and method
 * parameters.
 */
public final class Values {
   private Values() {
   }

   /** @return the elements of an array or collection, nothing for null, else the value alone */
   public static List<Object> elements(Object value) {
      if (value == null) {
         return Collections.emptyList();
      }
      if (value instanceof Collection) {
         return new ArrayList<Object>((Collection<?>) value);
      }
      if (value.getClass().isArray()) {
         List<Object> elements = new ArrayList<Object>();
         for (int i = 0; i < Array.getLength(value); i++) {
            elements.add(Array.get(value, i));
         }
         return elements;
      }
      return Collections.singletonList(value);
   }

   /**
    * Whether a value matches a predicate. A multi-valued property matches EQUAL, IN and LIKE when
    * one of its values does; NOT_EQUAL and NOT_IN are their negations.
    */
   public static boolean matches(Object value, PropertyPredicate predicate) {
      Object expected = predicate.getComparableValue();
      switch (predicate.getOperator()) {
      case EQUAL:
         return anyEquals(value, Collections.singletonList(expected));
      case NOT_EQUAL:
         return !anyEquals(value, Collections.singletonList(expected));
      case IN:
         return anyEquals(value, elements(expected));
      case NOT_IN:
         return !anyEquals(value, elements(expected));
      case LIKE:
         Pattern pattern = likePattern(String.valueOf(expected), predicate.isIgnoreCase());
         for (Object element : multi(value)) {
            if (element != null && pattern.matcher(String.valueOf(element)).matches()) {
               return true;
            }
         }
         return false;
      default:
         throw new IllegalArgumentException("Unsupported operator: " + predicate.getOperator());
      }
   }

   private static boolean anyEquals(Object value, List<Object> expected) {
      for (Object element : multi(value)) {
         for (Object candidate : expected) {
            if (same(element, candidate)) {
               return true;
            }
         }
      }
      return false;
   }

   /** The values of a multi-valued property, or the value itself (null included). */
   private static List<Object> multi(Object value) {
      return (value instanceof Collection || (value != null && value.getClass().isArray()))
            ? elements(value)
            : Collections.singletonList(value);
   }

   /** Equality across number types, and between an enum constant or a URI and its text. */
   static boolean same(Object a, Object b) {
      if (Objects.equals(a, b)) {
         return true;
      }
      if (a == null || b == null) {
         return false;
      }
      if (a instanceof Number && b instanceof Number) {
         return ((Number) a).doubleValue() == ((Number) b).doubleValue();
      }
      if (a instanceof String || b instanceof String) {
         return text(a).equals(text(b));
      }
      return false;
   }

   private static String text(Object value) {
      return value instanceof Enum ? ((Enum<?>) value).name() : String.valueOf(value);
   }

   /** A LIKE pattern as a regular expression: % and an unescaped * match any text, {@code \*} a plain *. */
   private static Pattern likePattern(String like, boolean ignoreCase) {
      List<String> parts = new ArrayList<String>();
      StringBuilder part = new StringBuilder();
      for (int i = 0; i < like.length(); i++) {
         char c = like.charAt(i);
         if (c == '\\' && like.startsWith("*", i + 1)) {
            part.append('*');
            i++;
         } else if (c == '%' || c == '*') {
            parts.add(Pattern.quote(part.toString()));
            part.setLength(0);
         } else {
            part.append(c);
         }
      }
      parts.add(Pattern.quote(part.toString()));
      return Pattern.compile(String.join(".*", parts),
            ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0);
   }

   /**
    * Converts a property value to a field or parameter type: arrays and collections into each
    * other (element by element), numbers between number types, texts into enum constants.
    * Null stays null, also for a primitive type (the caller keeps its default).
    *
    * @throws IllegalArgumentException when the value cannot be converted
    */
   @SuppressWarnings({ "unchecked", "rawtypes" })
   public static Object convert(Object value, Class<?> type) {
      if (value == null) {
         return null;
      }
      Class<?> boxed = boxed(type);
      if (boxed.isInstance(value)) {
         return value;
      }
      if (type.isArray()) {
         List<Object> elements = elements(value);
         Object array = Array.newInstance(type.getComponentType(), elements.size());
         for (int i = 0; i < elements.size(); i++) {
            Object element = convert(elements.get(i), type.getComponentType());
            if (element != null || !type.getComponentType().isPrimitive()) {
               Array.set(array, i, element);
            }
         }
         return array;
      }
      if (Collection.class.isAssignableFrom(type)
            && (value instanceof Collection || value.getClass().isArray())) {
         Collection<Object> collection = Set.class.isAssignableFrom(type)
               ? new LinkedHashSet<Object>() : new ArrayList<Object>();
         collection.addAll(elements(value));
         return collection;
      }
      if (value instanceof Number && Number.class.isAssignableFrom(boxed)) {
         Number number = (Number) value;
         if (boxed == Integer.class) {
            return number.intValue();
         } else if (boxed == Long.class) {
            return number.longValue();
         } else if (boxed == Short.class) {
            return number.shortValue();
         } else if (boxed == Byte.class) {
            return number.byteValue();
         } else if (boxed == Double.class) {
            return number.doubleValue();
         } else if (boxed == Float.class) {
            return number.floatValue();
         }
      }
      if (type.isEnum() && (value instanceof String || value instanceof Enum)) {
         return Enum.valueOf((Class<Enum>) type, text(value));
      }
      if (type == String.class) {
         return text(value);
      }
      if (type == Boolean.class || type == boolean.class) {
         if (value instanceof String) {
            return Boolean.valueOf((String) value);
         }
      }
      throw new IllegalArgumentException("Cannot convert " + value.getClass().getName() + " value "
            + value + " to " + type.getName());
   }

   private static Class<?> boxed(Class<?> type) {
      if (!type.isPrimitive()) {
         return type;
      }
      List<Class<?>> primitives = Arrays.<Class<?>>asList(boolean.class, int.class, long.class,
            double.class, float.class, short.class, byte.class, char.class);
      List<Class<?>> boxes = Arrays.<Class<?>>asList(Boolean.class, Integer.class, Long.class,
            Double.class, Float.class, Short.class, Byte.class, Character.class);
      return boxes.get(primitives.indexOf(type));
   }

   /** The default of a primitive type (0, false), null for other types. */
   public static Object defaultValue(Class<?> type) {
      return type.isPrimitive() ? Array.get(Array.newInstance(type, 1), 0) : null;
   }
}
