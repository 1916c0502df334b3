package com.vmware.vise.core.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Names the class of the result that validating the marked spec returns.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface validateReturns {
   String value();
}
