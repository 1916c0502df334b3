/*
 * Works out a virtual machine's disk usage from its extended file layout. There are three figures:
 * current usage (swap files plus the files of the newest chain unit of each disk), total usage
 * (every file in the layout), and a per-snapshot usage list. getDiskUsage fetches the layout once
 * and hands it to every helper. The helpers turn file keys into byte sizes through getFileSize.
 * The sums are formatted into display strings before being packed into the returned model.
 */
package com.vmware.vsphere.client.h5.vm;

import com.google.common.collect.Lists;
import com.vmware.vim.binding.vim.vm.FileLayoutEx;
import com.vmware.vim.binding.vim.vm.FileLayoutEx.DiskLayout;
import com.vmware.vim.binding.vim.vm.FileLayoutEx.DiskUnit;
import com.vmware.vim.binding.vim.vm.FileLayoutEx.FileInfo;
import com.vmware.vim.binding.vim.vm.FileLayoutEx.SnapshotLayout;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.FormatUtil;
import com.vmware.vsphere.client.commonservice.SnapshotDiskUsage;
import com.vmware.vsphere.client.h5.vm.model.DiskUsage;

import java.util.List;

public class DiskUsagePropertyProvider implements PropertyProviderBean {
   private QueryExecutor queryExecutor;

   public DiskUsagePropertyProvider(QueryExecutor queryExecutor) {
      this.queryExecutor = queryExecutor;
   }

   @type(value = "VirtualMachine")
   public DiskUsage getDiskUsage(ManagedObjectReference vmRef) throws Exception {
      // The layout is fetched in a single query, so all three figures below are computed from the
      // same layout.
      FileLayoutEx layoutEx = (FileLayoutEx) queryExecutor.getProperty(vmRef, "layoutEx");

      return new DiskUsage(
            FormatUtil.getStorageFormatted(getCurrentDiskUsage(layoutEx), 1, -1),
            FormatUtil.getStorageFormatted(getTotalDiskUsage(layoutEx), 1, -1),
            getSnapshotDiskUsage(layoutEx));
   }

   /**
    * Returns one entry per snapshot, in the order of the snapshot array, or an empty list when the
    * layout has no snapshots. Each value is the snapshot's data file plus the newest-unit files of
    * its disks. For example, a 4 KB data file plus disk files of 1 MB and 2 MB gives 3 MB + 4 KB
    * before formatting.
    */
   private List<SnapshotDiskUsage> getSnapshotDiskUsage(FileLayoutEx layoutEx) {
      FileLayoutEx.SnapshotLayout[] snapshotLayouts = layoutEx.getSnapshot();
      if (snapshotLayouts == null) {
         return Lists.newArrayList();
      }
      List<SnapshotDiskUsage> snapshotDiskUsage = Lists.newArrayList();

      for (SnapshotLayout snapshot : snapshotLayouts) {
         long currentSnapshotDiskUsage = getFileSize(snapshot.getDataKey(), layoutEx)
               + getSnapshotDiskSize(layoutEx, snapshot);
         String formattedDiskUsage = FormatUtil.getStorageFormatted(
               currentSnapshotDiskUsage, 1, -1);
         // The snapshot's key value pairs the usage with its snapshot.
         snapshotDiskUsage.add(new SnapshotDiskUsage(snapshot.getKey()
               .getValue(), formattedDiskUsage));
      }
      return snapshotDiskUsage;
   }

   private long getSnapshotDiskSize(FileLayoutEx layoutEx, SnapshotLayout snapshot) {
      long snapshotDiskSize = 0;
      DiskLayout[] disks = snapshot.getDisk();
      if (!ArrayUtil.isNullOrEmpty(disks)) {
         for (DiskLayout disk : disks) {
            // Only the last unit of the chain is counted, meaning the files that unit lists. This
            // assumes each disk has a non-empty chain; an empty chain makes the index -1 and
            // throws ArrayIndexOutOfBoundsException.
            DiskUnit lastDiskChain = disk.getChain()[disk.getChain().length - 1];
            for (int fileKey : lastDiskChain.getFileKey()) {
               snapshotDiskSize += getFileSize(fileKey, layoutEx);
            }
         }
      }
      return snapshotDiskSize;
   }

   /**
    * Counts every file listed in the layout, including swap, snapshot and disk files, so it is at
    * least as large as the current usage.
    */
   private long getTotalDiskUsage(FileLayoutEx layoutEx) {
      long totalSize = 0;
      for (FileInfo fileInfo : layoutEx.getFile()) {
         totalSize += fileInfo.getSize();
      }
      return totalSize;
   }

   /**
    * Swap files are matched by their type string exactly, then added to the sizes of the disks'
    * newest chain units.
    */
   private long getCurrentDiskUsage(FileLayoutEx layoutEx) {
      long totalSize = 0;
      for (FileInfo fileInfo : layoutEx.getFile()) {
         if ("swap".equals(fileInfo.getType())) {
            totalSize += fileInfo.getSize();
         }
      }
      totalSize += getDiskSize(layoutEx);
      return totalSize;
   }

   private long getDiskSize(FileLayoutEx layoutEx) {
      long totalSize = 0;
      DiskLayout[] disks = layoutEx.getDisk();
      if (disks != null) {
         for (DiskLayout disk : layoutEx.getDisk()) {
            // This repeats the per-snapshot rule on the layout's own disk list: only the files of
            // the last chain unit add to the size.
            DiskUnit lastDiskChain = disk.getChain()[disk.getChain().length - 1];
            for (int fileKey : lastDiskChain.getFileKey()) {
               totalSize += getFileSize(fileKey, layoutEx);
            }
         }
      }

      return totalSize;
   }

   /**
    * Linear search over the file list for each key. A key with no matching file adds 0 instead of
    * failing.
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
