// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vmodl;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Names the wire type name of a binding type, e.g. "VirtualMachine". */
@Retention(RetentionPolicy.RUNTIME)
public @interface wsdlName {

   String value();
}
