// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.fault;

import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.wsdlName;

@wsdlName("StorageDrsCannotMoveDiskInMultiWriterMode")
public class StorageDrsCannotMoveDiskInMultiWriterMode extends MethodFault {
}
