/*
 * Holds one virtual NIC device and its target distributed and standard portgroups.
 */
package com.vmware.vsphere.client.h5.network.dvs.addhost.spec;

public class VnicUpdateData {
   
   public String standardPortgroup;
   public String device;
   public String dvPortgroupKey;
}
