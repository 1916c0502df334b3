// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.sso.fault;

import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.wsdlName;

@wsdlName("InvalidPrincipalFault")
public class InvalidPrincipalFault extends MethodFault {
}
