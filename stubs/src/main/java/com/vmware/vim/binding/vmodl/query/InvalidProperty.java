// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vmodl.query;

import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.wsdlName;

/** A property path names no property of the type. */
@wsdlName("InvalidProperty")
public class InvalidProperty extends MethodFault {

   private static final long serialVersionUID = 1L;
}
