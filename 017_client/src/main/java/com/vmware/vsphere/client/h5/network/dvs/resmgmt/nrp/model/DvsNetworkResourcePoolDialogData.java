package com.vmware.vsphere.client.h5.network.dvs.resmgmt.nrp.model;

import com.vmware.vise.core.model.annotation.Dto;

/**
 *  Model for Create/Edit Network Resource Pool dialog
 */

@Dto
public class DvsNetworkResourcePoolDialogData {
   public String name;
   public String description;
   /**
    * These fields are boxed Longs, so an unset quota or limit can stay null.
    */
   public Long reservationQuota;
   public Long limit;
}
