/*
 * Unchecked exception with a fixed message for a property collector retrieval that returned null.
 */
package com.vmware.vsphere.vcde.vspheremgmt.vim;

public class NullRetrieveResultException extends RuntimeException {

   private static final long serialVersionUID = 7637604054894497464L;

   public NullRetrieveResultException() {
      super("Got null result from property collector");
   }
}
