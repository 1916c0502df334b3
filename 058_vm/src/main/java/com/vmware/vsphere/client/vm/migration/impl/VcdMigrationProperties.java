package com.vmware.vsphere.client.vm.migration.impl;

/**
 * Class that represents VCloud Director related properties that a particular VM
 * provides. These properties are used in VM migration (Relocate VM) flow.
 */
public class VcdMigrationProperties {

   /**
    * True if VCloud Director is available as an extension on this VC instance.
    */
   public boolean vcdLicensed;

   /*
    * True if there is at least one virtual data center entity available in VC
    * instance.
    */
   public boolean virtualDatacentersAvailable;
}
