package com.vmware.o6jia.context;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a @Bean method whose bean is not created by the method but taken from the OSGi service
 * registry, by the method's return type (see OsgiServiceObtainerBeanFactoryPostProcessor).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ObtainAsService {
}
