package com.vmware.vise.core.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a data object field that may be left unset.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface optional {
}
