// Stands in for the maker's library: only what this project calls.
package com.vmware.cis.data.model;

/**
 * A parameter of a derived property method: the source property whose value it receives.
 */
@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface SourceProperty {
   /** The qualified property passed in this parameter. */
   String value();
}
