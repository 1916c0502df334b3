package com.vmware.vsphere.client.h5.network.dvs.resmgmt.nrp.model;

import com.vmware.vise.core.model.annotation.Dto;

/**
 * Model for a row in the Network resource pools list
 */
@Dto
public class DvsNetworkResourcePoolsListItemData {
   public String name;
   public Long reservation;
   public String key;
   /**
    * Each row carries its own configVersion next to the pool key.
    */
   public String configVersion;
}
