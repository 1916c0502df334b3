/*
 * Builds a VM's DiskUsage from its layoutEx property: current usage, total usage and per-snapshot
 * usage, each formatted by FormatUtil. Current usage is the swap files plus the files of the
 * newest chain element of each disk; total usage is every file listed in the layout. Disks, chain
 * units and snapshots refer to files only by integer key, so every size goes through getFileSize,
 * which searches the layout's file list.
 */
package com.vmware.vsphere.client.h5.vm.impl;

import com.google.common.collect.Lists;
import com.vmware.vim.binding.vim.vm.FileLayoutEx;
import com.vmware.vim.binding.vim.vm.FileLayoutEx.DiskLayout;
import com.vmware.vim.binding.vim.vm.FileLayoutEx.DiskUnit;
import com.vmware.vim.binding.vim.vm.FileLayoutEx.FileInfo;
import com.vmware.vim.binding.vim.vm.FileLayoutEx.SnapshotLayout;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.util.FormatUtil;
import com.vmware.vsphere.client.commonservice.SnapshotDiskUsage;
import com.vmware.vsphere.client.h5.vm.model.DiskUsage;

import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class DiskUsagePropertyProvider implements PropertyProviderBean {

   private QueryExecutor queryExecutor;

   public DiskUsagePropertyProvider(QueryExecutor queryExecutor) {
      this.queryExecutor = queryExecutor;
   }

   @type("VirtualMachine")
   public DiskUsage getDiskUsage(ManagedObjectReference vmRef) throws Exception {
      // One query supplies layoutEx; every helper below reads only from this object.
      FileLayoutEx layoutEx = (FileLayoutEx) queryExecutor.getProperty(vmRef, "layoutEx");

      DiskUsage diskUsage =
         new DiskUsage(FormatUtil.getStorageFormatted(getCurrentDiskUsage(layoutEx), 1, -1),
            FormatUtil.getStorageFormatted(getTotalDiskUsage(layoutEx), 1, -1),
            getSnapshotDiskUsage(layoutEx));
      return diskUsage;
   }

   private List<SnapshotDiskUsage> getSnapshotDiskUsage(FileLayoutEx layoutEx) {
      FileLayoutEx.SnapshotLayout[] snapshotLayouts = layoutEx.getSnapshot();
      if (snapshotLayouts == null) {
         return Lists.newArrayList();
      }

      List<SnapshotDiskUsage> snapshotDiskUsage = Lists.newArrayList();
      for (SnapshotLayout snapshot : snapshotLayouts) {
         // A snapshot's usage is its data file, found by dataKey, plus the last chain element of
         // each disk recorded for that snapshot.
         long currentSnapshotDiskUsage = getFileSize(snapshot.getDataKey(), layoutEx)
               + getSnapshotDiskSize(layoutEx, snapshot);

         String formattedDiskUsage =
            FormatUtil.getStorageFormatted(currentSnapshotDiskUsage, 1, -1);
         // Each entry is labelled with the value of the snapshot's managed object reference.
         snapshotDiskUsage.add(new SnapshotDiskUsage(snapshot.getKey().getValue(),
            formattedDiskUsage));
      }

      return snapshotDiskUsage;
   }

   private long getSnapshotDiskSize(FileLayoutEx layoutEx, SnapshotLayout snapshot) {
      long totalSize = calculateDiskSize(snapshot.getDisk(), layoutEx);
      return totalSize;
   }

   private long getTotalDiskUsage(FileLayoutEx layoutEx) {
      long totalSize = 0;
      for (FileInfo fileInfo : layoutEx.getFile()) {
         totalSize += fileInfo.getSize();
      }
      return totalSize;
   }

   private long getCurrentDiskUsage(FileLayoutEx layoutEx) {
      long totalSize = 0;
      for (FileInfo fileInfo : layoutEx.getFile()) {
         // Besides disk files, only files of type swap count toward current usage; any other file
         // type counts only in the total.
         if ("swap".equals(fileInfo.getType())) {
            totalSize += fileInfo.getSize();
         }
      }

      totalSize += getDiskSize(layoutEx);

      return totalSize;
   }

   private long getDiskSize(FileLayoutEx layoutEx) {
      long totalSize = calculateDiskSize(layoutEx.getDisk(), layoutEx);
      return totalSize;
   }

   // Sums the sizes of the files in the last chain element of each disk
   private long calculateDiskSize(DiskLayout[] disks, FileLayoutEx layoutEx) {
      long totalSize = 0;
      if (!ArrayUtils.isEmpty(disks)) {
         for (DiskLayout disk : disks) {
            if (!ArrayUtils.isEmpty(disk.getChain())) {
               // Example: a chain of three units adds only the files of the third unit.
               DiskUnit lastDiskChain = disk.getChain()[disk.getChain().length - 1];
               for (int fileKey : lastDiskChain.getFileKey()) {
                  totalSize += getFileSize(fileKey, layoutEx);
               }
            }
         }
      }
      return totalSize;
   }

   /**
    * Linear search over the file list; a key with no matching file contributes 0 bytes.
    */
   private long getFileSize(int fileKey, FileLayoutEx layoutEx) {
      for (FileInfo file : layoutEx.getFile()) {
         if (file.key == fileKey) {
            return file.getSize();
         }
      }
      return 0;
   }
}
