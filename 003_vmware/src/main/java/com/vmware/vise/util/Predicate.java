package com.vmware.vise.util;

/**
 * A condition on a value.
 */
public interface Predicate<T> {
   boolean evaluate(T value);
}
