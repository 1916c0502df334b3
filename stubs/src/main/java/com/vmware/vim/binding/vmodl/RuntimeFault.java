// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vmodl;

/**
 * Fault that a server method may throw at any time.
 */
@wsdlName("RuntimeFault")
public class RuntimeFault extends MethodFault {

   private static final long serialVersionUID = 1L;

   public RuntimeFault() {
   }

   public RuntimeFault(String message) {
      super(message);
   }
}
