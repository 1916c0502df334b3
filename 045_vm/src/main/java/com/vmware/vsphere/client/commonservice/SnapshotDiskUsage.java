package com.vmware.vsphere.client.commonservice;

/**
 * The disk usage of one snapshot of a VM: the snapshot's id (the value of its reference) and its
 * formatted size.
 */
public class SnapshotDiskUsage {

   private String snapshotId;
   private String diskUsageInBytes;

   public SnapshotDiskUsage(String snapshotId, String diskUsageInBytes) {
      this.snapshotId = snapshotId;
      this.diskUsageInBytes = diskUsageInBytes;
   }

   public String getSnapshotId() {
      return snapshotId;
   }

   public String getDiskUsageInBytes() {
      return diskUsageInBytes;
   }
}
