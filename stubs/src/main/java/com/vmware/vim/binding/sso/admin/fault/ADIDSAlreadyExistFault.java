// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.sso.admin.fault;

import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.wsdlName;

@wsdlName("ADIDSAlreadyExistFault")
public class ADIDSAlreadyExistFault extends MethodFault {
}
