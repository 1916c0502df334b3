/*
 * Keeps the elements as keys of an IdentityHashMap whose values are all TRUE. The Set methods not
 * overridden here come from AbstractSet and work through iterator and size.
 */
package com.vmware.vise.util;

import java.util.AbstractSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A set that tells its elements apart by identity, not by equals.
 */
public class IdentityHashSet<E> extends AbstractSet<E> {
   private final Map<E, Boolean> _map = new IdentityHashMap<E, Boolean>();

   @Override
   public boolean add(E element) {
      // put returns the previous value, which is non-null only when this same reference is already
      // present. Two equal but distinct strings are therefore both added.
      return _map.put(element, Boolean.TRUE) == null;
   }

   @Override
   public boolean contains(Object element) {
      return _map.containsKey(element);
   }

   @Override
   public boolean remove(Object element) {
      // The result is true only when this exact reference was present.
      return _map.remove(element) != null;
   }

   @Override
   public Iterator<E> iterator() {
      return _map.keySet().iterator();
   }

   @Override
   public int size() {
      return _map.size();
   }

   @Override
   public void clear() {
      _map.clear();
   }
}
