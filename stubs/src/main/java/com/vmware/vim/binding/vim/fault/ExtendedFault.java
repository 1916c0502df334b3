// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.fault;

import com.vmware.vim.binding.vim.KeyValue;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.wsdlName;

@wsdlName("ExtendedFault")
public class ExtendedFault extends MethodFault {
   public String faultTypeId;
   public KeyValue[] data;
   public String getFaultTypeId() {
      return faultTypeId;
   }
   public KeyValue[] getData() {
      return data;
   }
}
