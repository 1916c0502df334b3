package com.vmware.vise.data.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Newer name of {@link com.vmware.vise.data.ModelMetadata}, with the same attributes and the same
 * meaning; the property provider wrapper reads both.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface ModelMetadata {
   String[] type() default {};

   String property() default "";

   String propertyNamespace() default "";
}
