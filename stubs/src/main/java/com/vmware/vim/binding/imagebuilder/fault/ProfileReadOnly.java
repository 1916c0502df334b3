// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.imagebuilder.fault;

import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.wsdlName;

@wsdlName("ProfileReadOnly")
public class ProfileReadOnly extends MethodFault {
}
