/*
 * Reads vSphere disk partition layouts and VMFS datastore options to find which disk partition an
 * expand option grows, to size extents in bytes, and to test whether a disk holds only free
 * partitions or an option changes the partition format. Sizing flows from
 * getMaxDatastoreSizeForVmfsOption through getSizeOfBlockRange to getNumberOfBlocksForBlockRange.
 * All methods are static and share no state.
 */
package com.vmware.vsphere.client.h5.storage.util.internal;

import com.vmware.vim.binding.vim.host.DiskPartitionInfo;
import com.vmware.vim.binding.vim.host.DiskPartitionInfo.BlockRange;
import com.vmware.vim.binding.vim.host.VmfsDatastoreExpandSpec;
import com.vmware.vim.binding.vim.host.VmfsDatastoreOption;
import com.vmware.vim.binding.vim.host.VmfsDatastoreOption.MultipleExtentInfo;
import com.vmware.vim.binding.vim.host.VmfsDatastoreOption.SingleExtentInfo;

public class PartitionUtil {

   private static final String PARTITION_TYPE_EMPTY = "0x00";
   private static final String PARTITION_TYPE_NONE = "none";

   private static final long BLOCK_SIZE_DEFAULT = 512L;

   /**
    * Picks the partition in the option's layout whose number equals the expand spec's extent
    * partition, then returns the disk partition starting at that same block; any other spec type
    * or a failed match gives null.
    */
   public static BlockRange getExtentOriginalBlockRange(DiskPartitionInfo diskInfo,
         VmfsDatastoreOption vmfsOption) {
      if (diskInfo == null) {
         throw new IllegalArgumentException("DiskPartitionInfo can't be null");
      }

      if (vmfsOption.spec instanceof VmfsDatastoreExpandSpec && vmfsOption.spec != null) {
         VmfsDatastoreExpandSpec expandSpec = (VmfsDatastoreExpandSpec) vmfsOption.spec;

         BlockRange newBlockRange = null;
         if (vmfsOption.info.layout.partition == null) {
            return null;
         }

         for (BlockRange blockRange : vmfsOption.info.layout.partition) {
            if (blockRange.partition != null &&
                  blockRange.partition == expandSpec.extent.partition) {
               newBlockRange = blockRange;
               break;
            }
         }

         if (newBlockRange == null) {
            return null;
         }

         if (diskInfo.layout.partition != null) {
            for (BlockRange blockRange : diskInfo.layout.partition) {
               // The two layouts are paired by starting block alone.
               if (blockRange.start.block == newBlockRange.start.block) {
                  return blockRange;
               }
            }
         }
      }

      return null;
   }

   public static long getMaxDatastoreSizeForVmfsOption(VmfsDatastoreOption option) {
      long result = 0l;

      // Any info that is not SingleExtentInfo is cast to MultipleExtentInfo, whose extents are
      // summed; a null extent list leaves the result at 0.
      if (option.info instanceof SingleExtentInfo) {
         SingleExtentInfo singleExtentInfo = (SingleExtentInfo) option.info;
         result = getSizeOfBlockRange(singleExtentInfo.vmfsExtent);
      } else {
         MultipleExtentInfo multipleExtentInfo = (MultipleExtentInfo) option.info;

         if (multipleExtentInfo.vmfsExtent != null) {
            for (BlockRange range : multipleExtentInfo.vmfsExtent) {
               result += getSizeOfBlockRange(range);
            }
         }
      }

      return result;
   }

   public static long getSizeOfBlockRange(BlockRange range) {
      if (range == null) {
         return 0l;
      }

      // A block size of 0 falls back to 512 bytes, so a range from block 0 to 2047 gives 2048 ×
      // 512 = 1048576 bytes.
      long blockSize = BLOCK_SIZE_DEFAULT;
      if (range.start.blockSize != 0) {
         blockSize = range.start.blockSize;
      }

      long numberOfBlocks = getNumberOfBlocksForBlockRange(range);

      return numberOfBlocks * blockSize;
   }

   public static long getNumberOfBlocksForBlockRange(BlockRange blockRange) {
      // The end block is inclusive, hence the +1: blocks 10 to 10 count as one.
      return blockRange.end.block - blockRange.start.block + 1;
   }

   /**
    * A null info, layout or partition list counts as empty.
    */
   public static boolean isDiskEmpty(DiskPartitionInfo diskPartitionInfo) {
      if (diskPartitionInfo == null || diskPartitionInfo.layout == null
            || diskPartitionInfo.layout.partition == null) {
         return true;
      }

      for (BlockRange block : diskPartitionInfo.layout.partition) {
         // Partitions with a null type are skipped; any other type except "none" or "0x00" makes
         // the disk non-empty.
         if (block.type != null && !isFreePartition(block.type)) {
            return false;
         }
      }

      return true;
   }

   public static boolean isFreePartition(String partitionType) {
      return PARTITION_TYPE_NONE.equals(partitionType)
            || PARTITION_TYPE_EMPTY.equals(partitionType);
   }

   public static boolean isChangingPartitionFormat(VmfsDatastoreOption option) {
      // A null partitionFormatChange is read as false.
      return option != null && option.info.partitionFormatChange != null
            && option.info.partitionFormatChange.booleanValue();
   }
}
