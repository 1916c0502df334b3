// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vmodl.fault;

import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vim.binding.vmodl.wsdlName;

/** A failure of the server itself, with its reason. */
@wsdlName("SystemError")
public class SystemError extends RuntimeFault {

   private static final long serialVersionUID = 1L;

   public String reason;

   public String getReason() {
      return reason;
   }
}
