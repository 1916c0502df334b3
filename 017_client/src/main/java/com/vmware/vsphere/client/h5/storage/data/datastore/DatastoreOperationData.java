/*
 * Lists the hosts available for a datastore operation.
 */
package com.vmware.vsphere.client.h5.storage.data.datastore;

import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.h5.storage.data.common.StorageOperationHostData;

@Dto
public class DatastoreOperationData {
   public StorageOperationHostData[] availableHosts;

   /**
    * Returns a zero-length host array rather than null, so callers can iterate the result without
    * a null check.
    */
   public static DatastoreOperationData emptyData() {
      DatastoreOperationData result = new DatastoreOperationData();
      result.availableHosts = new StorageOperationHostData[0];
      return result;
   }

}
