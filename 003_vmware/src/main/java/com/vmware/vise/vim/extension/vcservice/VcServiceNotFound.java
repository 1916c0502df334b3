package com.vmware.vise.vim.extension.vcservice;

/**
 * No VC is known to connect to.
 */
public class VcServiceNotFound extends Exception {
   private static final long serialVersionUID = 1L;

   public VcServiceNotFound(String message) {
      super(message);
   }
}
