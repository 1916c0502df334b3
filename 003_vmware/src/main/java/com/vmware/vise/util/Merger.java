package com.vmware.vise.util;

/**
 * Merges two values found to be duplicates into one.
 */
public interface Merger<T> {
   T merge(T first, T second);
}
