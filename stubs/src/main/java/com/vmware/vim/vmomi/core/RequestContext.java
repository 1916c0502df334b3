// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.vmomi.core;

/** Values sent with each call of a stub (cookies, signing). */
public interface RequestContext {

   Object put(String key, Object value);
}
