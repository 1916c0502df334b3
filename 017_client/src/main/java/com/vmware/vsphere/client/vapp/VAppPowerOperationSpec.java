package com.vmware.vsphere.client.vapp;

/**
 * Selected power operation to be invoked on the VAPP object.
 */
public class VAppPowerOperationSpec {

   /**
    * Starts null; nothing in this class makes sure an operation was chosen.
    */
   public VAppPowerOperation operation;

}
