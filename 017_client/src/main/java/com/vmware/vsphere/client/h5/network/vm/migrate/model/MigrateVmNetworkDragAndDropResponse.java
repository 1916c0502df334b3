package com.vmware.vsphere.client.h5.network.vm.migrate.model;

import com.vmware.vise.core.model.annotation.Dto;

/**
 * Model class which represents the response
 * for vm drag and drop migration
 */
@Dto
public class MigrateVmNetworkDragAndDropResponse {
   /**
    * Unset fields stay false and null by Java defaults.
    */
   public boolean warnUser;
   public String errorMessage;
}
