/*
 * Checked exception wrapping the failure that kept the PBM service instance content from being
 * retrieved.
 */
package com.vmware.vsphere.client.pbm.impl;

public class PbmServiceUnableToConnectException extends Exception {

   private static final long serialVersionUID = 1L;
   
   public PbmServiceUnableToConnectException(Throwable cause) {
      super(cause);
   }

}
