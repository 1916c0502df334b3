// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vmodl;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Names the API version id of a version class. */
@Retention(RetentionPolicy.RUNTIME)
public @interface versionId {

   String value();
}
