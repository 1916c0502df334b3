package com.vmware.vsphere.client.h5.network.vm.migrate.specs;

import com.vmware.vise.core.model.annotation.Dto;

/**
 * Specs class to hold information relevant for the migration operations.
 *
 */
@Dto
public class MigrateVmNetworkingDragAndDropSpec {

   public String[] vmIds;
   public String sourceNetworkId;
   public String destinationNetworkId;
   /**
    * Primitive boolean, so a request that omits it reads as false.
    */
   public boolean forceOperation;

}
