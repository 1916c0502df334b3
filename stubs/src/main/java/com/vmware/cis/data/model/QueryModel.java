// Stands in for the maker's library: only what this project calls.
package com.vmware.cis.data.model;

/**
 * A class adding properties to a model: fields read through relationships or from other models.
 */
@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface QueryModel {
   /** The model the class adds properties to. */
   String value();
}
