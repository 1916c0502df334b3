package com.vmware.vsphere.client.h5.network.dvs.resmgmt.nrp.model;

import com.vmware.vise.core.model.annotation.Dto;

/**
 * Model for the meter for resources allocation overview.
 */
@Dto
public class DvsNetworkResourcePoolsMeterData {
   /**
    * All four values are boxed Longs, so any of them may be null.
    */
   public Long configuredReservation;
   public Long grantedQuota;
   public Long vmReservation;
   public Long unusedQuota;
}
