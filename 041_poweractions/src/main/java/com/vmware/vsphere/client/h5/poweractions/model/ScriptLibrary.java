package com.vmware.vsphere.client.h5.poweractions.model;

/**
 * A {@code ScriptLibrary} object
 * contains the identifying properties
 * of a script library
 */
public class ScriptLibrary {
   public String id;
   public String name;
   /**
    * Primitive boolean, so an absent value reads as false (not local).
    */
   public boolean isLocalLibrary;
}
