package com.vmware.vsphere.client.h5.storage.data.multipathing;

import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.storage.adapters.StorageDeviceTransport;
import com.vmware.vsphere.client.storage.adapters.StoragePathData;
import com.vmware.vsphere.client.storage.util.StorageUtil;

@Dto
public class DeviceStoragePath extends BaseStoragePath {

   public String preferred;

   public String formattedTransport;

   /**
    * Creates instance of device storage path
    * 
    * @param pathData
    *           the path data
    * @param fixedPolicy
    *           name of the preferred path of the fixed policy
    * @return the created instance
    */
   public static DeviceStoragePath newInstance(StoragePathData pathData, String fixedPolicy) {
      DeviceStoragePath item = new DeviceStoragePath();

      item.initialize(pathData);

      // Must follow initialize, because getPreferred compares against the name and runtimeName
      // that initialize sets.
      item.preferred = BaseStoragePath.getPreferred(item, fixedPolicy);
      if(pathData.pathTarget != null) {
         StorageDeviceTransport temp =
               StorageDeviceTransport.getTransport(pathData.pathTarget);
         // formattedTransport stays null when the path has no target or getTransport returns null.
         if (temp != null) {
            item.formattedTransport =
                  StorageUtil.getTransport(new StorageDeviceTransport[] { temp });
         }
      }

      return item;
   }
}
