// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vmodl;

/**
 * Base class of the faults a server method throws.
 */
@wsdlName("MethodFault")
public class MethodFault extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public Throwable faultCause;
   public LocalizableMessage[] faultMessage;
   private String message;

   public MethodFault() {
   }

   public MethodFault(String message) {
      super(message);
      this.message = message;
   }

   public Throwable getFaultCause() {
      return faultCause;
   }

   public void setFaultCause(Throwable faultCause) {
      this.faultCause = faultCause;
   }

   public LocalizableMessage[] getFaultMessage() {
      return faultMessage;
   }

   public void setFaultMessage(LocalizableMessage[] faultMessage) {
      this.faultMessage = faultMessage;
   }

   @Override
   public String getMessage() {
      return message;
   }

   public void setMessage(String message) {
      this.message = message;
   }
}
