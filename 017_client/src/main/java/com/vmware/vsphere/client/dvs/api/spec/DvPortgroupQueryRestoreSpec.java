package com.vmware.vsphere.client.dvs.api.spec;

import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vise.core.model.annotation.optional;

@Dto
public class DvPortgroupQueryRestoreSpec {

   /**
    * Whether the portgroup is restored from memory rather than from a file configuration.
    */
   public boolean fromMemory;

   /**
    * Only needed when fromMemory is false; otherwise the configuration comes from memory.
    */
   @optional
   /**
    * The portgroup configuration blob.
    */
   public byte[] fileConfig;
}
