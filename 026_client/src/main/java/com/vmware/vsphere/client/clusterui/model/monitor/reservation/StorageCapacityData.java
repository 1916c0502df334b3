/*
 * Sums capacity and free space over a set of datastores. Both totals are computed together on
 * first access and cached as boxed Longs. Used space is derived as their difference.
 */
package com.vmware.vsphere.client.clusterui.model.monitor.reservation;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Representing a capacity overview for set of {@link DatastoreCapacityData}
 */
public final class StorageCapacityData {
   /**
    * Kept by reference, not copied.
    */
   protected DatastoreCapacityData[] datastoreArray;
   protected Long _totalCapacity;
   protected Long _freeSpace;

   public StorageCapacityData(DatastoreCapacityData[] datastoreArray) {
      this.datastoreArray = datastoreArray;
   }

   public Long getTotalCapacityValue() {
      if (_totalCapacity == null) {
         // A null field means not yet computed, and one calculateValues call fills both totals.
         calculateValues();
      }
      return _totalCapacity;
   }

   public Long getFreeSpaceValue() {
      if (_freeSpace == null) {
         calculateValues();
      }
      return _freeSpace;
   }

   public long getUsedSpaceValue() {
      // Used is total minus free; for example, 100 capacity and 30 free gives 70.
      return getTotalCapacityValue() - getFreeSpaceValue();
   }

   private void calculateValues() {
      // Both totals start at zero, so a null or empty array yields 0 for total, free and used.
      _totalCapacity = 0L;
      _freeSpace = 0L;
      if (!ArrayUtils.isEmpty(datastoreArray)) {
         for (DatastoreCapacityData dsInfo : datastoreArray) {
            // Inaccessible datastores are skipped. For example, stores of capacity 100 and 50
            // where only the first is accessible give a total of 100.
            if (dsInfo.accessible) {
               _totalCapacity += dsInfo.capacity;
               _freeSpace += dsInfo.freeSpace;
            }
         }
      }
   }
}
