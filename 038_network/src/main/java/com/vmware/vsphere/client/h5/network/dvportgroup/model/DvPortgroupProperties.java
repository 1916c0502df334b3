/*
 * Adds general port group settings, such as name and port count, to the inherited override flags.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.model;

public class DvPortgroupProperties extends DvPortgroupPortProperties {
   public String  name;

   public String  description;

   public String  portBinding;

   public Boolean portAllocation;

   public int     numberOfPorts;

   public String  vmVnicResourcePoolName;
}
