package com.vmware.vsphere.client.storage.adapters;

/**
 * 
 * Enumeration for the possible port group types.
 *
 */
public enum PortGroupType {
   /**
    * Port group is attached with virtual machine network.
    */
   VIRTUALMACHINE,
   /**
    * Port group is attached with vmkernel network and vMotion enabled.
    */
   VMOTION,
   /**
    * Port group is attached with vmkernel network and service console enabled.
    */
   SERVICECONSOLE,
   /**
    * None of the previously mentioned type.
    */
   NONE;
}
