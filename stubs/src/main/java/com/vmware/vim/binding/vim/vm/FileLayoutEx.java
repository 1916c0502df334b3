// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class FileLayoutEx extends DynamicData {
   public FileInfo[] file;
   public DiskLayout[] disk;
   public SnapshotLayout[] snapshot;

   public FileInfo[] getFile() {
      return file;
   }

   public DiskLayout[] getDisk() {
      return disk;
   }

   public SnapshotLayout[] getSnapshot() {
      return snapshot;
   }

   public static class FileInfo extends DynamicData {
      public int key;
      public String type;
      public long size;

      public String getType() {
         return type;
      }

      public long getSize() {
         return size;
      }
   }

   public static class DiskUnit extends DynamicData {
      public int[] fileKey;

      public int[] getFileKey() {
         return fileKey;
      }
   }

   public static class DiskLayout extends DynamicData {
      public DiskUnit[] chain;

      public DiskUnit[] getChain() {
         return chain;
      }
   }

   public static class SnapshotLayout extends DynamicData {
      public ManagedObjectReference key;
      public int dataKey;
      public DiskLayout[] disk;

      public ManagedObjectReference getKey() {
         return key;
      }

      public int getDataKey() {
         return dataKey;
      }

      public DiskLayout[] getDisk() {
         return disk;
      }
   }
}
