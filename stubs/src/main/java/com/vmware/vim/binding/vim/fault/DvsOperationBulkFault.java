// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.fault;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.wsdlName;

@wsdlName("DvsOperationBulkFault")
public class DvsOperationBulkFault extends MethodFault {
   public FaultOnHost[] hostFault;
   public FaultOnHost[] getHostFault() {
      return hostFault;
   }
   public static class FaultOnHost extends DataObject {
      public ManagedObjectReference host;
      public MethodFault fault;
   }
}
