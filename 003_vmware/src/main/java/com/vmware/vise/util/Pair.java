package com.vmware.vise.util;

import java.util.Objects;

/**
 * Two values; pairs with equal values are equal.
 */
public class Pair<T0, T1> {
   public T0 first;
   public T1 second;

   private final boolean _immutable;
   private int _hashCode;

   /** An empty pair, whose values are set afterwards (e.g. one read from JSON). */
   public Pair() {
      this(null, null);
   }

   public Pair(T0 first, T1 second) {
      this(first, second, false);
   }

   /**
    * @param immutable true when the values will not change (e.g. a map key), so
    *       that the hash code is computed once
    */
   public Pair(T0 first, T1 second, boolean immutable) {
      this.first = first;
      this.second = second;
      _immutable = immutable;
      if (immutable) {
         _hashCode = Objects.hash(first, second);
      }
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (!(o instanceof Pair)) {
         return false;
      }
      Pair<?, ?> other = (Pair<?, ?>) o;
      return Objects.equals(first, other.first) && Objects.equals(second, other.second);
   }

   @Override
   public int hashCode() {
      return _immutable ? _hashCode : Objects.hash(first, second);
   }

   @Override
   public String toString() {
      return "(" + first + ", " + second + ")";
   }
}
