// Stands in for the maker's library: only what this project calls.
package com.vmware.cis.data.model;

/**
 * A static method returning the PropertyPredicate or Filter that a filter on the property stands for.
 */
@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface PredicateProperty {
   /** The qualified boolean property ("Model/name") whose filter the method returns. */
   String value();
}
