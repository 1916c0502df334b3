// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vmodl.fault;

import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vim.binding.vmodl.wsdlName;

/** An argument of a method is not valid. */
@wsdlName("InvalidArgument")
public class InvalidArgument extends RuntimeFault {

   private static final long serialVersionUID = 1L;

   public String invalidProperty;

   public String getInvalidProperty() {
      return invalidProperty;
   }
}
