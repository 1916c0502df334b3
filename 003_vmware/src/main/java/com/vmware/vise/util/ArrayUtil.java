package com.vmware.vise.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

/**
 * Array helpers.
 */
public final class ArrayUtil {
   private ArrayUtil() {
   }

   public static boolean isNullOrEmpty(Object[] array) {
      return array == null || array.length == 0;
   }

   public static boolean isNullOrEmpty(Collection<?> collection) {
      return collection == null || collection.isEmpty();
   }

   /**
    * @return whether the array holds an element equal to the given one
    */
   public static boolean contains(Object element, Object[] array) {
      if (array == null) {
         return false;
      }
      for (Object item : array) {
         if (Objects.equals(item, element)) {
            return true;
         }
      }
      return false;
   }

   /**
    * @return the collection's elements in an array of the given type; an empty
    *       array for a null collection
    */
   @SuppressWarnings("unchecked")
   public static <T> T[] toArray(Collection<? extends T> collection, Class<T> type) {
      if (collection == null) {
         return (T[]) Array.newInstance(type, 0);
      }
      return collection.toArray((T[]) Array.newInstance(type, collection.size()));
   }

   /**
    * As {@link #toArray}, but null for a null or empty collection.
    */
   public static <T> T[] toArrayOrNull(Collection<? extends T> collection, Class<T> type) {
      return isNullOrEmpty(collection) ? null : toArray(collection, type);
   }

   /**
    * @return the array, or an empty one of the given type when it is null
    */
   @SuppressWarnings("unchecked")
   public static <T> T[] toSafe(T[] array, Class<T> type) {
      return array != null ? array : (T[]) Array.newInstance(type, 0);
   }

   /**
    * @return the elements in an array of the given type (null for null)
    * @throws ArrayStoreException when an element is not of the type
    */
   @SuppressWarnings("unchecked")
   public static <T> T[] getTypedArray(Object[] array, Class<T> type) {
      if (array == null) {
         return null;
      }
      T[] result = (T[]) Array.newInstance(type, array.length);
      System.arraycopy(array, 0, result, 0, array.length);
      return result;
   }

   /**
    * Reverses the array in place.
    */
   public static void reverse(Object[] array) {
      if (array == null) {
         return;
      }
      for (int i = 0, j = array.length - 1; i < j; i++, j--) {
         Object tmp = array[i];
         array[i] = array[j];
         array[j] = tmp;
      }
   }

   /**
    * Adds the array's elements to the collection.
    */
   public static <T> void append(Collection<? super T> collection, T[] array) {
      if (array != null) {
         Collections.addAll(collection, array);
      }
   }

   /**
    * @return a new array of the array's elements and the element after them; a
    *       one-element array when the array is null
    */
   @SuppressWarnings("unchecked")
   public static <T> T[] append(T[] array, T element) {
      if (array == null) {
         T[] result = (T[]) Array.newInstance(element.getClass(), 1);
         result[0] = element;
         return result;
      }
      T[] result = (T[]) Array.newInstance(array.getClass().getComponentType(), array.length + 1);
      System.arraycopy(array, 0, result, 0, array.length);
      result[array.length] = element;
      return result;
   }
}
