package com.vmware.vise.core.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a class as a data model object, optionally naming the type it is based on.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface data {
   String base() default "";
}
