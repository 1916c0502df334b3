package com.vmware.vise.data.query.provider.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Defines the property of the type as the target property, on the objects the annotated method's
 * constraint selects.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PropertyExpression {
   String type();

   String property();

   /** The property of the selected objects; empty when the constraint alone defines the value. */
   String targetProperty() default "";
}
