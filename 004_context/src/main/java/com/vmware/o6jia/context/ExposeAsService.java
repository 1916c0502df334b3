package com.vmware.o6jia.context;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a @Bean method of an AnnotationConfigOsgiApplicationContext whose bean is registered as
 * an OSGi service under the method's return type once the context is refreshed.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ExposeAsService {
}
