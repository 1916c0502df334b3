// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.cis.cm.fault;

import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.wsdlName;

@wsdlName("ComponentManagerFault")
public class ComponentManagerFault extends MethodFault {
}
