/*
 * Reports vCenter compatibility failures as a MethodFault, which CompatibilityChecker.verify may
 * throw.
 */
package com.vmware.vsphere.client.security;

import com.vmware.vim.binding.vmodl.MethodFault;

public class VcCompatibilityException extends MethodFault {
  private static final long serialVersionUID = 1L;

  public VcCompatibilityException(String errorMessage) {
      super(errorMessage);
   }

   public VcCompatibilityException(String message, Exception cause) {
      super(message);
      // Keeps the wrapped exception as the fault cause.
      setFaultCause(cause);
   }
}
