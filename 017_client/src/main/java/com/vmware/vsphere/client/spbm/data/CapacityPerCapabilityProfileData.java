/*
 * Free and used space for one named profile, held as long values.
 */
package com.vmware.vsphere.client.spbm.data;

public class CapacityPerCapabilityProfileData {
   public String profileName;
   public long freeSpace;
   public long usedSpace;
}
