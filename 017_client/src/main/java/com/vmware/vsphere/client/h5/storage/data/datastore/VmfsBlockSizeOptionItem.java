/*
 * Converts VMFS config options into block-size choices, each with a formatted label and its UNMAP
 * granularity sub-choices. getBlockSizeOptions builds every item and fills the
 * VmfsConfigOptionGranularityItem array inside each one.
 */
package com.vmware.vsphere.client.h5.storage.data.datastore;

import com.vmware.vim.binding.vim.host.VmfsVolume;
import com.vmware.vise.util.FormatUtil;

import java.util.ArrayList;
import java.util.List;

public class VmfsBlockSizeOptionItem {
   public int value;
   public String formattedValue;
   public VmfsConfigOptionGranularityItem[] granularityOptions;

   public static class VmfsConfigOptionGranularityItem {
      public String formattedValue;
      public int value;
   }

   /**
    * Produces one item per config option, in input order. configOptions must be non-null because
    * its length sizes the list.
    */
   public static VmfsBlockSizeOptionItem[] getBlockSizeOptions(VmfsVolume.ConfigOption[] configOptions) {
      List<VmfsBlockSizeOptionItem> items = new ArrayList<VmfsBlockSizeOptionItem>(configOptions.length);
      for (VmfsVolume.ConfigOption configOption : configOptions) {
         VmfsBlockSizeOptionItem originalBlockSizeOption = new VmfsBlockSizeOptionItem();
         originalBlockSizeOption.value = configOption.blockSizeOption;
         // Block sizes and granularities use the same 1024 and 1024*1024 factors, so their labels
         // stay consistent.
         originalBlockSizeOption.formattedValue =
               FormatUtil.getStorageFormatted(configOption.blockSizeOption, 1024L, 1024L * 1024);

         // Add possible optimized block sizes (a.k.a. UNMAP granularity options)
         int[] granularityOptions = configOption.getUnmapGranularityOption();
         // When an option has no granularity values (null or empty), granularityOptions stays null
         // rather than becoming an empty array. Example: values {8, 64} yield two entries in that
         // order, each keeping the raw int and a formatted label.
         if (granularityOptions != null && granularityOptions.length > 0) {
            originalBlockSizeOption.granularityOptions =
               new VmfsConfigOptionGranularityItem[granularityOptions.length];
            for (int i = 0; i < granularityOptions.length; i++) {
               int optimalBlockSize = granularityOptions[i];
               VmfsConfigOptionGranularityItem granularityItem = new VmfsConfigOptionGranularityItem();
               granularityItem.formattedValue =
                  FormatUtil.getStorageFormatted(optimalBlockSize, 1024L, 1024L * 1024);
               granularityItem.value = optimalBlockSize;
               originalBlockSizeOption.granularityOptions[i] = granularityItem;
            }
         }

         items.add(originalBlockSizeOption);
      }
      return items.toArray(new VmfsBlockSizeOptionItem[items.size()]);
   }
}
