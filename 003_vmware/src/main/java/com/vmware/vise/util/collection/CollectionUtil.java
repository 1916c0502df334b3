package com.vmware.vise.util.collection;

import com.vmware.vise.util.Merger;
import com.vmware.vise.util.Predicate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Collection helpers.
 */
public final class CollectionUtil {
   private CollectionUtil() {
   }

   public static boolean isNullOrEmpty(Collection<?> collection) {
      return collection == null || collection.isEmpty();
   }

   /**
    * @return the elements that satisfy the predicate, in order
    */
   public static <T> Collection<T> filter(Collection<T> collection, Predicate<? super T> predicate) {
      return filterToList(collection, predicate);
   }

   public static <T> List<T> filterToList(Collection<T> collection, Predicate<? super T> predicate) {
      List<T> result = new ArrayList<T>();
      if (collection != null) {
         for (T element : collection) {
            if (predicate.evaluate(element)) {
               result.add(element);
            }
         }
      }
      return result;
   }

   /**
    * @return the elements in both collections; a null collection stands for no
    *       restriction, so the other one's elements are returned
    */
   public static <T> Set<T> intersection(Collection<T> a, Collection<T> b) {
      if (a == null) {
         return b == null ? new LinkedHashSet<T>() : new LinkedHashSet<T>(b);
      }
      Set<T> result = new LinkedHashSet<T>(a);
      if (b != null) {
         result.retainAll(b);
      }
      return result;
   }

   /**
    * @return the elements in either collection (null counts as empty)
    */
   public static <T> Set<T> union(Collection<T> a, Collection<T> b) {
      Set<T> result = new LinkedHashSet<T>();
      if (a != null) {
         result.addAll(a);
      }
      if (b != null) {
         result.addAll(b);
      }
      return result;
   }

   /**
    * @return the elements of the first collection that are not in the second
    */
   public static <T> Set<T> minus(Collection<T> a, Collection<T> b) {
      Set<T> result = a == null ? new LinkedHashSet<T>() : new LinkedHashSet<T>(a);
      if (b != null) {
         result.removeAll(b);
      }
      return result;
   }

   /**
    * @return an unmodifiable copy of the map and of its lists
    */
   public static <K, V> Map<K, List<V>> getUnmodifiableMapOfLists(Map<K, List<V>> map) {
      Map<K, List<V>> copy = new HashMap<K, List<V>>();
      for (Map.Entry<K, List<V>> e : map.entrySet()) {
         copy.put(e.getKey(), Collections.unmodifiableList(new ArrayList<V>(e.getValue())));
      }
      return Collections.unmodifiableMap(copy);
   }

   /**
    * @return an unmodifiable copy of the map and of its sets
    */
   public static <K, V> Map<K, Set<V>> getUnmodifiableMapOfSets(Map<K, Set<V>> map) {
      Map<K, Set<V>> copy = new HashMap<K, Set<V>>();
      for (Map.Entry<K, Set<V>> e : map.entrySet()) {
         copy.put(e.getKey(), Collections.unmodifiableSet(new HashSet<V>(e.getValue())));
      }
      return Collections.unmodifiableMap(copy);
   }

   /**
    * @return one map whose set for each key holds the elements of that key's sets
    *       in all the maps
    */
   public static <K, V> Map<K, Set<V>> mergeSets(List<Map<K, Set<V>>> maps) {
      Map<K, Set<V>> result = new HashMap<K, Set<V>>();
      for (Map<K, Set<V>> map : maps) {
         if (map == null) {
            continue;
         }
         for (Map.Entry<K, Set<V>> e : map.entrySet()) {
            Set<V> merged = result.get(e.getKey());
            if (merged == null) {
               merged = new HashSet<V>();
               result.put(e.getKey(), merged);
            }
            if (e.getValue() != null) {
               merged.addAll(e.getValue());
            }
         }
      }
      return result;
   }

   /**
    * Merges the elements the comparator finds equal (0): each element is merged
    * into the first earlier one it equals.
    *
    * @return the merged elements, in the order of their first occurrence
    */
   public static <T> List<T> mergeDuplicates(Collection<T> collection, Comparator<? super T> comparator,
         Merger<T> merger) {
      List<T> result = new ArrayList<T>();
      if (collection == null) {
         return result;
      }
      outer:
      for (T element : collection) {
         for (int i = 0; i < result.size(); i++) {
            if (comparator.compare(result.get(i), element) == 0) {
               result.set(i, merger.merge(result.get(i), element));
               continue outer;
            }
         }
         result.add(element);
      }
      return result;
   }
}
