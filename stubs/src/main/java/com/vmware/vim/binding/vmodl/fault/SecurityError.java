// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vmodl.fault;

import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vim.binding.vmodl.wsdlName;

/** The caller may not do what it asked for. */
@wsdlName("SecurityError")
public class SecurityError extends RuntimeFault {

   private static final long serialVersionUID = 1L;
}
