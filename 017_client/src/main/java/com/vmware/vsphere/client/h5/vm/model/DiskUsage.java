/*
 * Carries one disk usage reading for a VM: a current and a total figure, both kept as strings,
 * plus a list of per-snapshot usage entries, all set once in the constructor and only read back
 * through getters.
 */
package com.vmware.vsphere.client.h5.vm.model;

import com.vmware.vsphere.client.commonservice.SnapshotDiskUsage;

import java.util.List;

/**
 * Holds the different diskUsage data types.
 */
public class DiskUsage {

   private String currentDiskUsageInBytes;
   private String totalDiskUsageInBytes;
   private List<SnapshotDiskUsage> snapshotDiskUsage;

   /**
    * Arguments map to the fields by position and are stored as given, with no parsing or checks,
    * so null or non-numeric strings pass straight through.
    */
   public DiskUsage(String currentDiskUsage, String totalDiskUsage,
         List<SnapshotDiskUsage> snapshotDiskUsage) {

      this.currentDiskUsageInBytes = currentDiskUsage;
      this.totalDiskUsageInBytes = totalDiskUsage;
      this.snapshotDiskUsage = snapshotDiskUsage;
   }

   public String getCurrentDiskUsageInBytes() {
      return currentDiskUsageInBytes;
   }

   public String getTotalDiskUsageInBytes() {
      return totalDiskUsageInBytes;
   }

   public List<SnapshotDiskUsage> getSnapshotDiskUsage() {
      return snapshotDiskUsage;
   }

}
