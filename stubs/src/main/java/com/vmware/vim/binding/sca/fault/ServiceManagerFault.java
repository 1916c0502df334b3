// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.sca.fault;

import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.wsdlName;

@wsdlName("ServiceManagerFault")
public class ServiceManagerFault extends MethodFault {
   public int errorCode;
   public String errorMessage;
   public int getErrorCode() {
      return errorCode;
   }
   public String getErrorMessage() {
      return errorMessage;
   }
}
