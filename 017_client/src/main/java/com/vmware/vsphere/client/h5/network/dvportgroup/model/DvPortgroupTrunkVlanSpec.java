package com.vmware.vsphere.client.h5.network.dvportgroup.model;

/**
 * Holds trunk ranges as one text value, not as parsed numeric ranges.
 */
public class DvPortgroupTrunkVlanSpec {

   /**
    * The VLAN trunk ranges.
    */
   public String numericRanges;
}
