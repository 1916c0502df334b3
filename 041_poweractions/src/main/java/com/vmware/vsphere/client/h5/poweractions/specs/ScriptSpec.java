package com.vmware.vsphere.client.h5.poweractions.specs;

/**
 * A {@code ScriptSpec} object
 * contains all the data for executing a script
 */
public class ScriptSpec {
   public String runspaceId;
   public String scriptId;
   /**
    * Primitive boolean, so a spec without this field reads as false.
    */
   public boolean isPersistent;
}
