// Stands in for the maker's library: only what this project calls.
package com.vmware.cis.data.model;

/**
 * A field filled with a nested query binding of its own class (array: one per related object).
 */
@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface NestedQueryBinding {
}
