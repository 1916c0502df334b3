/*
 * Builds a path row for an adapter's view: the base class fills the fields all path kinds share,
 * then this class adds the device name, LUN ID and LUN number from the same path data.
 */
package com.vmware.vsphere.client.h5.storage.data.multipathing;

import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.storage.adapters.StoragePathData;

@Dto
public class AdapterStoragePath extends BaseStoragePath {

   public String lunId;

   public Integer lunNumber;

   public String device;

   @Override
   protected void initialize(StoragePathData pathData) {
      // The shared fields must be set first; this override only adds the device name.
      super.initialize(pathData);

      // Without LUN data, device stays null.
      if(pathData.pathLun != null) {
         this.device = pathData.pathLun.displayName;
      }
   }

   /**
    * Creates instance of adapter storage path
    * 
    * @param pathData
    *           the path data
    * @return the created instance
    */
   public static AdapterStoragePath newInstance(StoragePathData pathData) {
      AdapterStoragePath item = new AdapterStoragePath();

      // Dynamic dispatch runs the override above, so device is filled here too.
      item.initialize(pathData);
      item.lunId = BaseStoragePath.getLunId(pathData);
      // Gets -1 when the path has no LUN number, so this boxed field is never null.
      item.lunNumber = BaseStoragePath.getLunNumber(pathData);

      return item;
   }
}
