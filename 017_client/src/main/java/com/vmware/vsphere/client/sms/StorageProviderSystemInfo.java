/*
 * Groups one storage array with a list of provider infos and a count of online providers.
 */
package com.vmware.vsphere.client.sms;

import com.vmware.vim.binding.sms.storage.StorageArray;
import com.vmware.vise.core.model.annotation.Dto;

import java.util.ArrayList;

@Dto
public class StorageProviderSystemInfo {
  public StorageArray storageArray;
  public ArrayList<StorageProviderInfo> storageProviderInfoList;
  public int numOnlineStorageProviders;
}
