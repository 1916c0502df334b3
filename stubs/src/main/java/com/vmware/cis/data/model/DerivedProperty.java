// Stands in for the maker's library: only what this project calls.
package com.vmware.cis.data.model;

/**
 * A static method computing a property of a model from other properties of the same object.
 */
@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface DerivedProperty {
   /** The qualified property ("Model/name") the method computes from its source properties. */
   String value();
}
