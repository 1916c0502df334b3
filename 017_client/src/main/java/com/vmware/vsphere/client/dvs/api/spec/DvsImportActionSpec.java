package com.vmware.vsphere.client.dvs.api.spec;

import com.vmware.vise.core.model.annotation.Dto;

/**
 * Dvs import data.
 */
@Dto
public class DvsImportActionSpec {
   // Data on import - byte array.
   public byte[] configData;

   /**
    * Import details, using the same info spec type as restore.
    */
   public DvsImportInfoSpec infoSpec;

   // If New VDS creation is requested to create new object keys.
   public Boolean createNewObjectKeys;
}
