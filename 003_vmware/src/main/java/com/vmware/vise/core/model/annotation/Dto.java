package com.vmware.vise.core.model.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a class as a data transfer object.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Dto {
}
