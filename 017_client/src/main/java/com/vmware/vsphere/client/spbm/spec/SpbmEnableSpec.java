package com.vmware.vsphere.client.spbm.spec;

/**
 * Wrapper spec for making calls to SPBM.
 */
public class SpbmEnableSpec {
   /**
    * Defaults to false when left unset, so enabling needs an explicit true.
    */
   public boolean enable;
}
