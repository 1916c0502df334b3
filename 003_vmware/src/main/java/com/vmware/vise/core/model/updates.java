package com.vmware.vise.core.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a mutation spec that updates the named property of objects of the named type.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface updates {
   String type();

   String property();
}
