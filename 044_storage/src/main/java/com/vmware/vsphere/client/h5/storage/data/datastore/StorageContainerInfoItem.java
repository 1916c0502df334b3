/*
 * Converts a StorageContainerInfo into display strings for a vvol storage container: its name,
 * UUID, formatted maximum vvol size, whether a datastore already backs it, and comma-separated
 * provider and array names. getInstance does the formatting, and toCsvString joins the names,
 * using an Extractor to pull each name from an untyped array element. The source info is kept in
 * the info field.
 */
package com.vmware.vsphere.client.h5.storage.data.datastore;

import com.vmware.vim.binding.sms.provider.ProviderInfo;
import com.vmware.vim.binding.sms.storage.StorageArray;
import com.vmware.vim.binding.sms.storage.StorageContainer;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.FormatUtil;
import com.vmware.vsphere.client.h5.storage.util.StorageStringUtil;
import com.vmware.vsphere.client.sms.StorageContainerInfo;

import java.util.HashSet;
import java.util.Set;

/**
 * Services data for vvol storage containers.
 */
@Dto
public class StorageContainerInfoItem {
   /**
    * Used to convert enumeration of items to csv string
    */
   private interface Extractor {
      /**
       * Returns the text for one element; each implementation casts the element to the type it
       * expects.
       */
      String extract(Object obj);
   }

   private static final long VVOL_MAX_DISK_SIZE_TB = 62;

   public String name;
   public String identifier;
   public String capacity;
   public String storageProviders;
   public String storageArrays;
   public String existingDatastoreName;
   public boolean datastoreExists;
   public StorageContainerInfo info;

   public static StorageContainerInfoItem getInstance(StorageContainerInfo info) {
      StorageContainerInfoItem formatted = new StorageContainerInfoItem();
      StorageContainer container = info.storageContainer;
      formatted.name = container.name;
      formatted.identifier = container.uuid;
      // A maxVvolSizeInMB of 0 is shown as the fixed 62 TB limit, passing 62 with 1099511627776
      // (2^40 bytes per TB). Otherwise the MB count is passed with 1048576 (2^20 bytes per MB).
      if (container.maxVvolSizeInMB == 0) {
         formatted.capacity = FormatUtil.getStorageFormatted(VVOL_MAX_DISK_SIZE_TB, 1099511627776L, 1099511627776L);
      } else {
         formatted.capacity = FormatUtil.getStorageFormatted(container.maxVvolSizeInMB, 1048576L, -1);
      }
      formatted.datastoreExists = (info.datastoreInfo != null);
      // Without a backing datastore, the name shows the localized "na" string.
      formatted.existingDatastoreName = (formatted.datastoreExists) ? info.datastoreInfo.name : StorageStringUtil.getString("na");

      formatted.storageProviders = toCsvString(info.providerInfo, new Extractor() {
         @Override
         public String extract(Object item) {
            return ((ProviderInfo) item).name;
          }
      });

      formatted.storageArrays = toCsvString(info.storageArray, new Extractor() {
         @Override
         public String extract(Object item) {
            return ((StorageArray) item).name;
         }
      });

      formatted.info = info;

      return formatted;
   }

   private static final String RECORD_SEPARATOR = ", ";

   /**
    * Transforms objects into strings using the given extractor with distinct values and
    * adding comma separators
    * @param items array of objects for string conversion
    * @return csv of string representations
    */
   private static String toCsvString(Object[] items, Extractor extractor) {
      // Null or empty input gives an empty string.
      if (ArrayUtil.isNullOrEmpty(items)) {
         return "";
      }
      Set<String> appended = new HashSet<String>();
      // The first name seeds both the result and the seen set, so the loop skips it and appends
      // only names not yet seen, in first-seen order; names A, B, A give "A, B".
      StringBuilder result = new StringBuilder(extractor.extract(items[0]));
      appended.add(result.toString());
      for (Object item : items) {
         String formattedItem = extractor.extract(item);
         if (!appended.contains(formattedItem)) {
            result.append(RECORD_SEPARATOR).append(formattedItem);
            appended.add(formattedItem);
         }
      }
      return result.toString();
   }
}
