/*
 * Formats storage totals for a host or cluster from a StorageCapacityData that each subclass
 * builds. Every public getter reads through getCapacityData, so the subclass decides when
 * capacityData is created.
 */
package com.vmware.vsphere.client.clusterui.model.monitor.reservation;

import com.vmware.vsphere.client.clusterui.util.Util;

public abstract class BaseStorageCapacityData {
   /**
    * Filled lazily by subclasses on first use and then reused.
    */
   protected StorageCapacityData capacityData; 

   public String getTotalCapacityFormatted() {
      return Util.getBytesMemoryFormatted(getTotalCapacityValue());
   }

   public String getFreeSpaceFormatted() {
      return Util.getBytesMemoryFormatted(getFreeSpaceValue());
   }

   public String getUsedSpaceFormatted() {
      return Util.getBytesMemoryFormatted(getUsedSpaceValue());
   }

   /**
    * Derived from used space and total capacity, not from free space.
    */
   public double getStoragePercentage() {
      return Util.getPercentageValue(getUsedSpaceValue(), getTotalCapacityValue());
   }
   
   private Long getTotalCapacityValue() {
      return getCapacityData().getTotalCapacityValue();
   }
   
   private Long getFreeSpaceValue() {
      return getCapacityData().getFreeSpaceValue();
   }
   
   private long getUsedSpaceValue() {
      return getCapacityData().getUsedSpaceValue();
   }
   
   protected abstract StorageCapacityData getCapacityData();
}
