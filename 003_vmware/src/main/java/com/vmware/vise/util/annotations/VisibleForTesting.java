package com.vmware.vise.util.annotations;

import java.lang.annotation.Documented;

/**
 * Marks a member that is less private than it would be, so that tests can use it.
 */
@Documented
public @interface VisibleForTesting {
}
