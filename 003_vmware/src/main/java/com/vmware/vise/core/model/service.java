package com.vmware.vise.core.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks an interface as a service of the platform.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface service {
}
