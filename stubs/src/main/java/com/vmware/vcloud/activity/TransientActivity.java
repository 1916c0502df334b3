// Stands in for the maker's library: only what this project calls.
package com.vmware.vcloud.activity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks an activity whose state is not kept beyond its run. */
@Retention(RetentionPolicy.RUNTIME)
public @interface TransientActivity {
}
