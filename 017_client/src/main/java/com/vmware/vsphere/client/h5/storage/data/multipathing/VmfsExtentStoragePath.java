package com.vmware.vsphere.client.h5.storage.data.multipathing;

import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.h5.storage.util.H5StorageUtil;
import com.vmware.vsphere.client.storage.DeviceMultipathingInfo;
import com.vmware.vsphere.client.storage.adapters.StoragePathData;

@Dto
public class VmfsExtentStoragePath extends BaseStoragePath {

   public String lunId;

   public int lunNumber;

   public String adapter;

   public String preferred;

   /**
    * Creates instance of vmfs extent storage path
    * 
    * @param pathData
    *           the path data
    * @param fixedPolicy
    *           name of the preferred path of the fixed policy
    * @return the created instance
    */
   public static VmfsExtentStoragePath newInstance(StoragePathData pathData, String fixedPolicy) {
      VmfsExtentStoragePath item = new VmfsExtentStoragePath();

      item.initialize(pathData);

      // Runs after initialize, because getPreferred reads the name fields that initialize sets.
      item.preferred = BaseStoragePath.getPreferred(item, fixedPolicy);
      item.adapter = H5StorageUtil.formatHostStorageAdapterIdentifier(pathData.pathHba);
      item.lunId = BaseStoragePath.getLunId(pathData);
      // -1 when the path has no LUN number.
      item.lunNumber = BaseStoragePath.getLunNumber(pathData);

      return item;
   }

   /**
    * Extracts information about VMFS extent storage paths based on path
    * multipathing info
    * 
    * @param deviceMultipathingInfo
    *           multipathing info
    * @return extracted vmfs extent storage paths
    */
   public static VmfsExtentStoragePath[] extractStoragePaths(
         DeviceMultipathingInfo deviceMultipathingInfo) {

      // Returns null, not an empty array, when the info or its paths are missing.
      if(deviceMultipathingInfo != null && deviceMultipathingInfo.paths != null) {
         // The preferred path name is resolved once and shared by every path of the device. It is
         // null unless the policy is fixed.
         String fixedLogicalPolicy =
               BaseStoragePath.getPreferredPathName(deviceMultipathingInfo.pathSelectionPolicy);

         // The output keeps the same length and order as the input paths.
         VmfsExtentStoragePath[] storagePathItems =
               new VmfsExtentStoragePath[deviceMultipathingInfo.paths.length];
         for(int i = 0; i < deviceMultipathingInfo.paths.length; i++) {
            storagePathItems[i] =
                  newInstance(deviceMultipathingInfo.paths[i], fixedLogicalPolicy);
         }
         return storagePathItems;
      }

      return null;
   }

}
