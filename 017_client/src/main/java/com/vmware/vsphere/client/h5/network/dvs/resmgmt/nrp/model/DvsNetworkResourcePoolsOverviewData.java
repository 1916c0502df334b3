package com.vmware.vsphere.client.h5.network.dvs.resmgmt.nrp.model;

import com.vmware.vise.core.model.annotation.Dto;

/**
 * Model for the overview of the Network resource pools page.
 */
@Dto
public class DvsNetworkResourcePoolsOverviewData {
   public Long capacity;
   /**
    * This is an Integer while capacity is a Long, so mixed arithmetic widens to long.
    */
   public Integer vmTrafficReservation;
}
