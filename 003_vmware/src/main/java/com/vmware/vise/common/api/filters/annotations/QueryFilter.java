package com.vmware.vise.common.api.filters.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method of a {@link com.vmware.vise.common.api.filters.QueryFilterBuilder}
 * that builds the query filter of the given name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface QueryFilter {

   /** The name of the filter. */
   String value();
}
