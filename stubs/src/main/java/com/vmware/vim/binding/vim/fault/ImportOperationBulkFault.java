// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.fault;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.wsdlName;

@wsdlName("ImportOperationBulkFault")
public class ImportOperationBulkFault extends MethodFault {
   public static class FaultOnImport extends DataObject {
      public String key;
      public MethodFault fault;
   }
}
