package com.vmware.vsphere.client.dscluster;

/**
 * Pairs one operation with the VM overrides it is applied to.
 */
public class VmOverridesReconfigureSpec {

   public enum Operation {
      /**
       * Add new VM override to a SDRS cluster.
       */
      Add,
      /**
       * Modify an existing VM override of a SDRS cluster.
       */
      Edit,
      /**
       * Remove VM override from a SDRS cluster.
       */
      Remove
   }

   /**
    * Array of VM overrides to be reconfigured.
    */
   public VmOverrideData[] vmOverrides;

   /**
    * The operation to perform. Supported operations: Add, Edit, Remove.
    */
   public Operation operation;
}
