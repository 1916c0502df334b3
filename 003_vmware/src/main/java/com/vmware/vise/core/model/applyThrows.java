package com.vmware.vise.core.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Names the faults that applying the marked spec may throw.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface applyThrows {
   String[] value();
}
