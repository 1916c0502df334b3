// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vim.option.LongOption;
import com.vmware.vim.binding.vmodl.DataObject;

public class VmfsVolume extends FileSystemVolume {
   private static final long serialVersionUID = 1L;

   public String uuid;
   public int majorVersion;
   public String version;
   public ScsiDisk.Partition[] extent;
   public Boolean ssd;
   public Integer blockSize;
   public int blockSizeMb;
   public Integer unmapGranularity;
   public VmfsVolume.ForceMountedInfo forceMountedInfo;
   public Boolean local;
   public String unmapPriority;
   public VmfsVolume.UnmapBandwidthSpec unmapBandwidthSpec;

   public String getUuid() {
      return uuid;
   }

   public ScsiDisk.Partition[] getExtent() {
      return extent;
   }

   public Boolean getSsd() {
      return ssd;
   }

   public static class ConfigOption extends DataObject {
      private static final long serialVersionUID = 1L;

      public int blockSizeOption;
      public int[] unmapGranularityOption;
      public LongOption unmapBandwidthFixedValue;
      public LongOption unmapBandwidthDynamicMin;
      public LongOption unmapBandwidthDynamicMax;

      public int[] getUnmapGranularityOption() {
         return unmapGranularityOption;
      }
   }

   public static class ForceMountedInfo extends DataObject {
      private static final long serialVersionUID = 1L;
   }

   public static class Specification extends DataObject {
      private static final long serialVersionUID = 1L;

      public ScsiDisk.Partition extent;
      public String volumeName;
      public int majorVersion;
      public Integer blockSizeMb;
      public Integer blockSize;
      public Integer unmapGranularity;
      public String unmapPriority;
      public VmfsVolume.UnmapBandwidthSpec unmapBandwidthSpec;
   }

   public static class UnmapBandwidthSpec extends DataObject {
      private static final long serialVersionUID = 1L;

      public String policy;
      public long fixedValue;
      public long dynamicMin;
      public long dynamicMax;
   }

   /**
    * Only none is listed here, while the vSphere VMFS unmap priority enum also has low.
    */
   public enum UnmapPriority {
      none;
   }
}
