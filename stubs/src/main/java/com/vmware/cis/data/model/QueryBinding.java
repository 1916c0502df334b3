// Stands in for the maker's library: only what this project calls.
package com.vmware.cis.data.model;

/**
 * A class whose fields the query binding service fills from one object of a model.
 */
@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface QueryBinding {
   /** The model (resource type) the class binds to. */
   String value();
}
