/*
 * Builds the option data for a VMFS datastore wizard. Each host option is turned into an item
 * through VmfsDatastoreOptionItemFactory, and the items are sorted by priority from highest to
 * lowest. They are stored together with the disk partition info that was passed in. A null options
 * array yields an empty item array rather than null.
 */
package com.vmware.vsphere.client.h5.storage.data.datastore.factory;

import com.vmware.vim.binding.vim.host.DiskPartitionInfo;
import com.vmware.vim.binding.vim.host.VmfsDatastoreOption;
import com.vmware.vsphere.client.h5.storage.data.datastore.VmfsDatastoreOptionData;
import com.vmware.vsphere.client.h5.storage.data.datastore.VmfsDatastoreOptionItem;

import java.util.Arrays;
import java.util.Comparator;

public class VmfsDatastoreOptionDataFactory {

   private static final Comparator<VmfsDatastoreOptionItem> COMPARATOR =
      new Comparator<VmfsDatastoreOptionItem>() {
      @Override
      public int compare(VmfsDatastoreOptionItem item1, VmfsDatastoreOptionItem item2) {
         // The arguments are swapped to sort in descending order, so priorities 150, 0, 100 end up
         // as 150, 100, 0.
         return Integer.compare(item2.priority, item1.priority);
      }
   };

   public static VmfsDatastoreOptionData newInstance(VmfsDatastoreOption[] vmfsOptions,
                                                     DiskPartitionInfo partitionInfo) {
      VmfsDatastoreOptionData result = new VmfsDatastoreOptionData();

      VmfsDatastoreOptionItem[] optionItems;
      if (vmfsOptions != null) {
         optionItems = new VmfsDatastoreOptionItem[vmfsOptions.length];
         for (int ii = 0; ii < vmfsOptions.length; ii++) {
            optionItems[ii] = VmfsDatastoreOptionItemFactory.newInstance(vmfsOptions[ii], partitionInfo);
         }
         Arrays.sort(optionItems, COMPARATOR);
      } else {
         optionItems = new VmfsDatastoreOptionItem[0];
      }
      result.optionItems = optionItems;
      result.partitionInfo = partitionInfo;
      return result;
   }
}
