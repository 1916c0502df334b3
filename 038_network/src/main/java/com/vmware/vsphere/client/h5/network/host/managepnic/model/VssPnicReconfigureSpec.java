package com.vmware.vsphere.client.h5.network.host.managepnic.model;

/**
 * Model to represent vSwitch reconfiguration specification.
 *
 */
public class VssPnicReconfigureSpec {
   public String vSwitchName;
   /**
    * Each array may be null or empty; nothing here keeps the three lists disjoint.
    */
   public String[] activeNic;
   public String[] standbyNic;
   public String[] unusedNic;
}
