// Stands in for the maker's library: only what this project calls.
package com.vmware.cis.data.model;

/**
 * Binds a field to a property of the bound object, or of the objects its relationship reaches.
 */
@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface Property {
   /** The qualified property ("Model/path") the field holds. */
   String[] value();
}
