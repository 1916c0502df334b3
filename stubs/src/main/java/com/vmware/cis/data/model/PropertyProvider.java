// Stands in for the maker's library: only what this project calls.
package com.vmware.cis.data.model;

/**
 * A bean method serving a property: for one object, or for a collection of objects in order.
 */
@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface PropertyProvider {
   /** The qualified property ("Model/name") the method serves. */
   String value();
}
