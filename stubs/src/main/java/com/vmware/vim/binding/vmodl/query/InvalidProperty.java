// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vmodl.query;

import com.vmware.vim.binding.vmodl.MethodFault;

/** A property path names no property of the type. */
public class InvalidProperty extends MethodFault {

   private static final long serialVersionUID = 1L;
}
