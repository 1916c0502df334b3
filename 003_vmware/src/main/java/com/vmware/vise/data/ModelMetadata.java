package com.vmware.vise.data;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Maps a property provider getter (or a whole provider class) to the model types and the
 * property it serves. Type and property may hold path templates ({name}, *).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface ModelMetadata {
   String[] type() default {};

   String property() default "";

   String propertyNamespace() default "";
}
