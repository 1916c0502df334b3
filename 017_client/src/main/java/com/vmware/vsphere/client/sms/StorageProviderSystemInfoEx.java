/*
 * Extends the storage system info with a friendly array name; newInstance copies the three base
 * fields from an existing info object.
 */
package com.vmware.vsphere.client.sms;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class StorageProviderSystemInfoEx extends StorageProviderSystemInfo {

   public String storageArrayFriendlyName;

   /**
    * Assigns references, not copies, so the result shares the same StorageArray and list with
    * infoItem; storageArrayFriendlyName stays null until set, and a null infoItem throws
    * NullPointerException.
    */
   public static StorageProviderSystemInfoEx newInstance(StorageProviderSystemInfo infoItem) {
      StorageProviderSystemInfoEx result = new StorageProviderSystemInfoEx();
      result.storageArray = infoItem.storageArray;
      result.numOnlineStorageProviders = infoItem.numOnlineStorageProviders;
      result.storageProviderInfoList = infoItem.storageProviderInfoList;

      return result;
   }
}
