// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vmodl.query;

import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.wsdlName;

/** The version given to wait for updates is not one of the collector. */
@wsdlName("InvalidCollectorVersion")
public class InvalidCollectorVersion extends MethodFault {

   private static final long serialVersionUID = 1L;
}
