// Stands in for the maker's library: only what this project calls.
package com.vmware.vcloud.activity;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface TransientActivity {
}
