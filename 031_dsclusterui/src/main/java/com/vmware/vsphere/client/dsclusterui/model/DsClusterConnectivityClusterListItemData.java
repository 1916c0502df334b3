package com.vmware.vsphere.client.dsclusterui.model;

import com.vmware.vise.util.FormatUtil;

/**
 * Java bean for data needed for a cluster entry in the connectivity list.
 *
 */
public class DsClusterConnectivityClusterListItemData {

   public String name;
   public String icon;
   public boolean isConnected;
   // see formatted value properties
   private long allocatedSpace;
   /**
    * Raw counts stay private and are set through setters; readers only get the formatted strings.
    */
   private long usedSpace;
   /**
    * This bean has no query binding, so callers fill every field themselves.
    */
   public DsClusterConnectivityHostData[] hosts;


   public void setAllocatedSpace(long allocatedSpace) {
      this.allocatedSpace = allocatedSpace;
   }

   public void setUsedSpace(long usedSpace) {
      this.usedSpace = usedSpace;
   }

   /*
    * Allocated space
    * Represents an aggregated amount, therefore should be displayed on the
    * appropriate format without taking the total machine memory into account
    */
   public String getAllocatedSpaceFormatted() {
      // Same formatting arguments as the used-space getter, so both values render alike.
      return FormatUtil.getStorageFormatted(allocatedSpace, 1, -1);
   }

   /*
    * Used space
    * Represents an aggregated amount, therefore should be displayed on the
    * appropriate format without taking the total machine memory into account
    */
   public String getUsedSpaceFormatted() {
      return FormatUtil.getStorageFormatted(usedSpace, 1, -1);
   }

}
