package com.vmware.vsphere.client.h5.storage.data.multipathing;

import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.storage.adapters.StoragePathData;

@Dto
public class ProtocolEndpointPath extends BaseStoragePath {

   public String preferred;

   public String device;

   /**
    * Creates instance of protocol endpoint path
    * 
    * @param pathData
    *           path data
    * @param fixedPolicy
    *           name of the preferred path of the fixed policy
    * @return the created instance
    */
   public static ProtocolEndpointPath newInstance(StoragePathData pathData, String fixedPolicy) {
      ProtocolEndpointPath item = new ProtocolEndpointPath();

      item.initialize(pathData);

      // Runs after initialize so that name and runtimeName are set for the preferred-path match.
      item.preferred = BaseStoragePath.getPreferred(item, fixedPolicy);
      // device stays null for paths without a LUN.
      if(pathData.pathLun != null) {
         item.device = pathData.pathLun.displayName;
      }

      return item;
   }
}
