/*
 * Turns a StorageContainerInfo into display strings: container name and UUID, a formatted maximum
 * vVol size, the name of any existing datastore, and comma-separated provider and array names.
 * getInstance does all the work and keeps the source object in info. toCsvString joins the names
 * that small Extractor callbacks pull out of each array.
 */
package com.vmware.vsphere.client.h5.storage.data.datastore;

import com.vmware.vim.binding.sms.provider.ProviderInfo;
import com.vmware.vim.binding.sms.storage.StorageArray;
import com.vmware.vim.binding.sms.storage.StorageContainer;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vise.util.FormatUtil;
import com.vmware.vsphere.client.modules.api.util.ModulesApiUtil;
import com.vmware.vsphere.client.sms.StorageContainerInfo;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;

@Dto
public class StorageContainerInfoItem {
   public String name;
   public String identifier;
   public String capacity;
   public String existingDatastoreName;
   public boolean datastoreExists;
   public String storageProviders;
   public String storageArrays;
   public StorageContainerInfo info;

   private static final long VVOL_MAX_DISK_SIZE_TB = 62;

   public static StorageContainerInfoItem getInstance(StorageContainerInfo container) {
      StorageContainerInfoItem item = new StorageContainerInfoItem();
      StorageContainer storageContainer = container.storageContainer;
      item.name = storageContainer.name;
      item.identifier = storageContainer.uuid;
      // A zero maxVvolSizeInMB falls back to the fixed 62 with a factor of 1024^4, matching the TB
      // unit of the constant. Otherwise the MB value is formatted with a factor of 1024*1024.
      if (storageContainer.maxVvolSizeInMB == 0) {
         item.capacity =
               FormatUtil.getStorageFormatted(VVOL_MAX_DISK_SIZE_TB, 1024L * 1024 * 1024 * 1024, 1024L * 1024 * 1024 * 1024);
      } else {
         item.capacity =
               FormatUtil.getStorageFormatted(storageContainer.maxVvolSizeInMB, 1024L * 1024, -1L);
      }
      item.datastoreExists = container.datastoreInfo != null;
      // Without a backing datastore, the name is the localized na string.
      item.existingDatastoreName = item.datastoreExists ? container.datastoreInfo.name : ModulesApiUtil.getString("na");
      item.storageProviders = toCsvString(container.providerInfo, new Extractor() {

         @Override
         public String extract(Object item) {
            // The cast requires providerInfo to hold only ProviderInfo objects; storageArray must
            // likewise hold only StorageArray objects.
            ProviderInfo provider = (ProviderInfo) item;
            return provider.name;
         }
      });
      item.storageArrays = toCsvString(container.storageArray, new Extractor() {

         @Override
         public String extract(Object item) {
            StorageArray array = (StorageArray) item;
            return array.name;
         }
      });
      item.info = container;
      return item;
   }

   private static interface Extractor {
      public String extract(Object item);
   }

   /**
    * Returns an empty string for a null or empty array. Otherwise it joins distinct names in
    * first-seen order with ", ". Example: names A, B, A, C give "A, B, C".
    */
   private static String toCsvString(Object[] items, Extractor nameExtractor) {
      if (ArrayUtils.isEmpty(items)) {
         return "";
      }
      Set<String> appended = new HashSet<String>();
      StringBuilder result = new StringBuilder(nameExtractor.extract(items[0]));
      appended.add(result.toString());
      // The loop visits items[0] again, but its name is already in the set, so it is not repeated.
      for (Object item : items) {
         String formattedItem = nameExtractor.extract(item);
         if (!appended.contains(formattedItem)) {
            result.append(", ").append(formattedItem);
            appended.add(formattedItem);
         }
      }
      return result.toString();
   }
}
