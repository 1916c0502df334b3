// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vmodl;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a data object class. */
@Retention(RetentionPolicy.RUNTIME)
public @interface data {

   /** Name of the base type. */
   String base() default "";
}
