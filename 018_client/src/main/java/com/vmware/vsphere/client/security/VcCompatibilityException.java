package com.vmware.vsphere.client.security;

import com.vmware.vim.binding.vmodl.MethodFault;

/**
 * Thrown when a server version is not supported by the client.
 */
public class VcCompatibilityException extends MethodFault {

   private static final long serialVersionUID = 1L;

   /**
    * Constructor
    * 
    * @param message
    */
   public VcCompatibilityException(String message) {
      // The message is used as given. VcCompatibilityChecker passes it already localized and
      // formatted.
      super(message);
   }
}
