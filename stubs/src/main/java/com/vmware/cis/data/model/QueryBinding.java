// Stands in for the maker's library: only what this project calls.
package com.vmware.cis.data.model;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface QueryBinding {
}
