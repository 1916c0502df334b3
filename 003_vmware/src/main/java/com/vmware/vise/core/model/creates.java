package com.vmware.vise.core.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a mutation spec that creates an object of the named type.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface creates {
   String value();
}
